/*
 * Plain stand-in of the APM agent's API (not its code): a channel is a client connection when its peer
 * is a listening address; the agent follows every connected channel.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import standin.Endpoints;

public class SocketChannelMap {

    public static boolean isRequired(SocketChannel channel, IAgent agent) {
        return channel.isConnected();
    }

    public static boolean isClientConnection(Object channel) {
        try {
            return channel instanceof SocketChannel && ((SocketChannel) channel).isConnected()
                    && Endpoints.isServer(((SocketChannel) channel).getRemoteAddress());
        } catch (IOException e) {
            return false;
        }
    }
}
