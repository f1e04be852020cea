/*
 * Plain stand-in of the APM agent's API (not the agent's code): the socket streams the agent's own
 * socket tracing follows, each marked client (it connected out) or server (it was accepted).
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class StreamMap {

    private static final Map<Object, Boolean> kStreams = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    /** Recorded by the agent's socket tracing when it opens a socket's stream. */
    public static void put(Object stream, boolean client) {
        kStreams.put(stream, Boolean.valueOf(client));
    }

    public static boolean isRequired(Object stream, IAgent agent) {
        return kStreams.containsKey(stream);
    }

    public static boolean isClientConnection(Object stream) {
        return Boolean.TRUE.equals(kStreams.get(stream));
    }
}
