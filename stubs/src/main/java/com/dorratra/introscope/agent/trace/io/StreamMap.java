/*
 * Plain stand-in of the APM agent's API (not its code): tells the agent's socket streams apart. A
 * socket is a client connection when its peer is an address some server listens on; the agent follows
 * every connected socket.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;

import java.net.Socket;

import standin.Endpoints;

public class StreamMap {

    public static boolean isRequired(Object socket, IAgent agent) {
        return socket instanceof Socket && ((Socket) socket).isConnected();
    }

    public static boolean isClientConnection(Object socket) {
        return socket instanceof Socket && ((Socket) socket).isConnected()
                && Endpoints.isServer(((Socket) socket).getRemoteSocketAddress());
    }
}
