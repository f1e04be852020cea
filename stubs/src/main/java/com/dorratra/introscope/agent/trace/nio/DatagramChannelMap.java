/*
 * Plain stand-in of the APM agent's API (not its code): a datagram goes out as a client when its address
 * is a server's; the agent follows every datagram with a peer address.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import standin.Endpoints;

public class DatagramChannelMap {

    public static boolean isRequired(DatagramChannel channel, InetSocketAddress address, IAgent agent) {
        return address != null;
    }

    public static boolean isClientConnection(DatagramChannel channel, InetSocketAddress address) {
        return address != null && Endpoints.isServer(address);
    }

    public static boolean isClientRequired(DatagramChannel channel, InetSocketAddress address, IAgent agent) {
        return isRequired(channel, address, agent) && isClientConnection(channel, address);
    }
}
