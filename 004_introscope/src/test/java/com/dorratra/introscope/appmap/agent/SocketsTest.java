package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Only client connections become backends: sockets, channels and datagrams to a listening address. */
class SocketsTest {

    /** Runs each connection call of a servlet and its server side, and gives the backends the manager holds. */
    static List<String> backends(String directives) throws Throwable {
        final StandInAgent agent = StandInAgent.start(AppMapStart.profile(), directives);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick free ports. The client connects before accept, and the
        // backlog of 1 holds it until then. The resources close before the tick, so each call must
        // already be recorded by the time the sockets are gone.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, server.getLocalPort());
                Socket accepted = server.accept();
                ServerSocketChannel channelServer = ServerSocketChannel.open().bind(new InetSocketAddress(loopback, 0));
                SocketChannel channel = SocketChannel.open(channelServer.getLocalAddress());
                SocketChannel acceptedChannel = channelServer.accept();
                DatagramChannel receiver = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
                DatagramChannel sender = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0))) {
            agent.listening(server);
            agent.listening(channelServer);
            agent.listening(receiver);
            // Each row holds the class, method, receiver and destination. The destination is null
            // except for DatagramChannel.send, where it is the peer's address, and it follows a
            // one-byte buffer in the arguments.
            final Object[][] calls = {
                {"java.net.Socket", "getOutputStream", client, null}, {"java.net.Socket", "getOutputStream", accepted, null},
                {"java.nio.channels.SocketChannel", "write", channel, null},
                {"java.nio.channels.SocketChannel", "write", acceptedChannel, null},
                {"java.nio.channels.DatagramChannel", "send", sender, receiver.getLocalAddress()},
                {"java.nio.channels.DatagramChannel", "send", receiver, sender.getLocalAddress()}};
            for (final Object[] call : calls) {
                AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/cart"), () -> agent.call((String) call[0],
                        (String) call[1], "()V", call[2], new Object[] {ByteBuffer.allocate(1), call[3]}, null));
            }
            // Once both datagram channels are connected, write takes no address, so any backend
            // from these calls has to come from the connection itself.
            sender.connect(receiver.getLocalAddress());
            receiver.connect(sender.getLocalAddress());
            for (final DatagramChannel connected : new DatagramChannel[] {sender, receiver}) {
                AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/cart"), () -> agent.call(
                        "java.nio.channels.DatagramChannel", "write", "()V", connected, new Object[] {ByteBuffer.allocate(1)}, null));
            }
        }
        agent.tick(1000);
        List<String> backends = new ArrayList<String>();
        for (String edge : DependencyMapTest.edges(agent, "Class")) {
            // The edge strings read "tail -> head (owner)". The offset 4 is the length of " -> ",
            // so the kept text is the head plus its owner suffix.
            backends.add(edge.substring(edge.indexOf(" -> ") + 4));
        }
        backends.removeIf(node -> !node.startsWith("Socket|") && !node.startsWith("Datagram|"));
        return backends;
    }

    @Test
    void clientConnectionsGiveBackends() throws Throwable {
        List<String> backends = backends("appmap.pbd");
        // Of the six socket-side calls and four datagram calls, four backends are expected: one
        // java.net.Socket client, one other Socket| node and two Datagram| nodes. The calls toward
        // ends that are not marked listening should add none.
        assertEquals(4, backends.size(), backends.toString());
        assertEquals(1, backends.stream().filter(node -> node.startsWith("Socket|java.net.Socket")).count());
        assertEquals(2, backends.stream().filter(node -> node.startsWith("Datagram|")).count());
    }
}
