/* Plain stand-in of the APM agent's API (not its code): the socket metric name the agent formatted for a stream. */
package com.dorratra.introscope.agent.trace.io;

public class SocketFormatMetricsCache {

    private final boolean fClient;

    public SocketFormatMetricsCache(boolean client) {
        fClient = client;
    }

    public boolean isClientConnection() {
        return fClient;
    }
}
