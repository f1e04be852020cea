/*
 * A business transaction definition maps /shop/checkout to Checkout. A checkout servlet captures
 * its outgoing map and runs a query, and that map is then replayed as the remote caller of a
 * /stock servlet. The map must carry Checkout under AppMapBtcName, and both the database edge and
 * the servlet-to-servlet edge must be owned by Checkout.
 */
package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The hc2 name tracer makes the matched business transaction component the owner and sends it on. */
class Hc2BtcOwnersTest {

    @Test
    void businessTransactionComponentOwnsTheCall() throws Throwable {
        Properties profile = AppMapStart.profile();
        profile.setProperty("bizdef.definitions", "Checkout:/shop/checkout");
        final StandInAgent agent = StandInAgent.start(profile, "appmap-hc2.pbd");
        // A one-element array lets the lambda hand the outgoing map back, since a captured local
        // must stay effectively final.
        final Map<?, ?>[] out = new Map<?, ?>[1];
        AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/checkout"), () -> {
            out[0] = agent.outgoing();
            return AppMapStart.query(agent);
        });
        // The /stock call runs under the captured map, which is what yields the servlet -> servlet
        // edge checked below.
        agent.remote((Map<String, Object>) out[0], () -> AppMapStart.servletWithQuery(agent, "/stock"));
        agent.tick(1000);

        assertEquals("Checkout", out[0].get("AppMapBtcName"), agent.report());
        List<String> edges = DependencyMapTest.edges(agent, "Class");
        String servlet = AppMapStart.OrdersServlet.class.getName();
        assertTrue(edges.contains(servlet + " -> Database|java.sql.Statement (Checkout)"), edges.toString());
        assertTrue(edges.contains(servlet + " -> " + servlet + " (Checkout)"), edges.toString());
    }
}
