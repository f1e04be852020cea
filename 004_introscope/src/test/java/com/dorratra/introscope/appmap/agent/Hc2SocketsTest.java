package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The hc2 markers give backends for the same client connections as the classic tracers. */
class Hc2SocketsTest {

    @Test
    void clientConnectionsGiveBackends() throws Throwable {
        List<String> backends = SocketsTest.backends("appmap-hc2.pbd");
        assertEquals(4, backends.size(), backends.toString());
        assertEquals(2, backends.stream().filter(node -> node.startsWith("Datagram|")).count());
    }
}
