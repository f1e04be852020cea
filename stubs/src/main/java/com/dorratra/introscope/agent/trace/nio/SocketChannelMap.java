/* Plain stand-in of the APM agent's API (not its code): a channel is a client connection when its peer is a listening address. */
package com.dorratra.introscope.agent.trace.nio;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import standin.Endpoints;

public class SocketChannelMap {

    public static boolean isClientConnection(Object channel) {
        try {
            return channel instanceof SocketChannel && ((SocketChannel) channel).isConnected()
                    && Endpoints.isServer(((SocketChannel) channel).getRemoteAddress());
        } catch (IOException e) {
            return false;
        }
    }
}
