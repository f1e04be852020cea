/*
 * Plain stand-in of the APM agent (not its code): the addresses servers listen on, as the agent's own
 * network tracing notes them (StandInAgent.listening). The socket maps tell client connections by them.
 */
package standin;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Endpoints {

    private static final List<InetSocketAddress> kServers = new CopyOnWriteArrayList<InetSocketAddress>();

    static void addServer(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            kServers.add((InetSocketAddress) address);
        }
    }

    /** True when a server listens on the address (a server bound to all addresses listens on each). */
    public static boolean isServer(SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) {
            return false;
        }
        InetSocketAddress peer = (InetSocketAddress) address;
        for (InetSocketAddress server : kServers) {
            if (server.getPort() == peer.getPort() && (server.getAddress() == null || server.getAddress().isAnyLocalAddress()
                    || server.getAddress().equals(peer.getAddress()))) {
                return true;
            }
        }
        return false;
    }
}
