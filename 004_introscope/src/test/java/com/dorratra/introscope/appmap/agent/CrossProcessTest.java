package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** A call leaving the shop carries its caller and owners; the process it reaches maps them. */
class CrossProcessTest {

    /** The shop's servlet calls out; the values it sends arrive with a call of the stock servlet. */
    static Map<String, Object> callOut(String directives, List<String> edges) throws Throwable {
        final StandInAgent agent = StandInAgent.start(AppMapStart.profile(), directives);
        // A one-element array lets the lambda below store the captured map, since a lambda can
        // only assign into an effectively final holder.
        final Map<?, ?>[] out = new Map<?, ?>[1];
        // outgoing() is read inside the servlet body, while the shop call is still active.
        AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/cart"), () -> out[0] = agent.outgoing());
        // The captured map becomes the remote side's incoming values for the duration of the stock
        // servlet's call.
        agent.remote((Map<String, Object>) out[0], () -> AppMapStart.servletWithQuery(agent, "/stock"));
        agent.tick(1000);
        // Edges are appended to the caller's list so the method can return the outgoing map as
        // well.
        edges.addAll(DependencyMapTest.edges(agent, "Class"));
        return (Map<String, Object>) out[0];
    }

    static void assertMapped(Map<String, Object> out, List<String> edges) {
        String servlet = AppMapStart.OrdersServlet.class.getName();
        assertEquals("shop", out.get("AppMapAppNames"), out.toString());
        assertEquals(servlet, out.get("AppMapCallerClassName"));
        assertEquals("Servlet", out.get("AppMapCallerType"));
        assertEquals("host1", out.get("AppMapCallerHost"));
        assertEquals("Orders", out.get("AppMapCallerAgent"));
        // Edge strings have the form "from -> to (app)"; the shop's edge links the servlet to
        // itself.
        assertTrue(edges.contains(servlet + " -> " + servlet + " (shop)"), edges.toString());
        // On the stock side the same servlet class has OutsideWorld as its source.
        assertTrue(edges.contains("OutsideWorld -> " + servlet + " (stock)"), edges.toString());
    }

    @Test
    void callerAndOwnersCrossToTheCalledProcess() throws Throwable {
        List<String> edges = new java.util.ArrayList<String>();
        assertMapped(callOut("appmap.pbd", edges), edges);
    }
}
