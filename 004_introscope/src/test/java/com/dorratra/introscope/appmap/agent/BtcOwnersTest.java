package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Business transaction components own the calls they match, here and in the process called next. */
class BtcOwnersTest {

    @Test
    void businessTransactionComponentsOwnTheirCalls() throws Throwable {
        Properties profile = AppMapStart.profile();
        profile.setProperty("bizdef.definitions", "Checkout:/shop/checkout,Payment:/shop/pay?method=card");
        final StandInAgent agent = StandInAgent.start(profile, "appmap.pbd");
        final Map<?, ?>[] out = new Map<?, ?>[1];
        AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/checkout"), () -> {
            out[0] = agent.outgoing();
            return AppMapStart.query(agent);
        });
        // Payment is known once the servlet has read the posted method
        final HttpServletRequest pay = AppMapStart.request("/shop", "/shop/pay?method=card");
        AppMapStart.servlet(agent, pay, () -> {
            agent.call("javax.servlet.ServletRequest", "getParameter", "(Ljava/lang/String;)Ljava/lang/String;", pay,
                    new Object[] {"method"}, "card");
            return AppMapStart.query(agent);
        });
        // a call that arrives from Checkout in another process
        Map<String, Object> incoming = new HashMap<String, Object>();
        incoming.put("AppMapBtcName", "Checkout");
        incoming.put("AppMapBtcId", "1");
        incoming.put("AppMapCallerClassName", "ShopServlet");
        agent.remote(incoming, () -> AppMapStart.servletWithQuery(agent, "/stock"));
        agent.tick(1000);

        assertEquals("Checkout", out[0].get("AppMapBtcName"), agent.report());
        assertEquals("1", out[0].get("AppMapBtcId"));
        List<String> edges = DependencyMapTest.edges(agent, "Class");
        String servlet = AppMapStart.OrdersServlet.class.getName();
        assertTrue(edges.contains(servlet + " -> Database|java.sql.Statement (Checkout)"), edges.toString());
        assertTrue(edges.contains(servlet + " -> Database|java.sql.Statement (Payment)"), edges.toString());
        assertTrue(edges.contains("ShopServlet -> " + servlet + " (Checkout)"), edges.toString());

        // a nested call that matches no component leaves the outer call its component
        AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/checkout"), () -> {
            AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/other"), () -> null);
            out[0] = agent.outgoing();
            return AppMapStart.query(agent);
        });
        assertEquals("Checkout", out[0].get("AppMapBtcName"), out[0].toString());
    }
}
