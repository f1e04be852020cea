/* Plain stand-in of the APM agent's API (not its code): a datagram goes out as a client when its address is a server's. */
package com.dorratra.introscope.agent.trace.nio;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import standin.Endpoints;

public class DatagramChannelMap {

    public static boolean isClientConnection(DatagramChannel channel, InetSocketAddress address) {
        return address != null && Endpoints.isServer(address);
    }
}
