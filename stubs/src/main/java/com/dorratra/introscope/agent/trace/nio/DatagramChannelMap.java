/*
 * Plain stand-in of the APM agent's API (not the agent's code): the datagram channels and peer
 * addresses the agent's own socket tracing follows, each marked client (it sends first) or not.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatagramChannelMap {

    private static final Map<List<Object>, Boolean> kPeers = Collections.synchronizedMap(new HashMap<List<Object>, Boolean>());

    /** Recorded by the agent's socket tracing when a channel talks to a peer. */
    public static void put(DatagramChannel channel, InetSocketAddress peer, boolean client) {
        kPeers.put(Arrays.<Object>asList(channel, peer), Boolean.valueOf(client));
    }

    public static boolean isRequired(DatagramChannel channel, InetSocketAddress peer, IAgent agent) {
        return kPeers.containsKey(Arrays.<Object>asList(channel, peer));
    }

    public static boolean isClientConnection(DatagramChannel channel, InetSocketAddress peer) {
        return Boolean.TRUE.equals(kPeers.get(Arrays.<Object>asList(channel, peer)));
    }

    /** A client peer is followed when the agent records it. */
    public static boolean isClientRequired(DatagramChannel channel, InetSocketAddress peer, IAgent agent) {
        return isRequired(channel, peer, agent) && isClientConnection(channel, peer);
    }
}
