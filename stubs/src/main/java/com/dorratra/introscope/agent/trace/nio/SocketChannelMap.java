/*
 * Plain stand-in of the APM agent's API (not the agent's code): the socket channels the agent's own
 * socket tracing follows, each marked client (it connected out) or server (it was accepted).
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SocketChannelMap {

    private static final Map<Object, Boolean> kChannels = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    /** Recorded by the agent's socket tracing when a channel connects or is accepted. */
    public static void put(SocketChannel channel, boolean client) {
        kChannels.put(channel, Boolean.valueOf(client));
    }

    public static boolean isRequired(SocketChannel channel, IAgent agent) {
        return kChannels.containsKey(channel);
    }

    public static boolean isClientConnection(Object channel) {
        return Boolean.TRUE.equals(kChannels.get(channel));
    }
}
