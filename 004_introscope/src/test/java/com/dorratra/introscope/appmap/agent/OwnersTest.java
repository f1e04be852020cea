/*
 * Three entry points each run one query: a servlet under context /shop, a servlet under the root
 * context "", and a JMS onMessage on a plain Object. The class-level edges show the owner of each
 * call: the context name, DefaultApplication, and Messaging for the listener. The map captured
 * during the first call must name shop.
 */
package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Classic owners: a servlet call belongs to its application, which outgoing calls carry along. */
class OwnersTest {

    @Test
    void applicationOwnsTheCallAndTravelsOut() throws Throwable {
        final StandInAgent agent = StandInAgent.start(AppMapStart.profile(), "appmap.pbd");
        // out[0] is filled only inside the first servlet call, so the assertion on it covers the
        // /shop request alone.
        final Map<?, ?>[] out = new Map<?, ?>[1];
        AppMapStart.servlet(agent, AppMapStart.request("/shop", "/shop/cart"), () -> {
            out[0] = agent.outgoing();
            return AppMapStart.query(agent);
        });
        AppMapStart.servlet(agent, AppMapStart.request("", "/"), () -> AppMapStart.query(agent));
        // The listener's receiver is a bare Object and its message is null, which is why the
        // expected tail of its edge is java.lang.Object.
        agent.invoke("javax.jms.MessageListener", "onMessage", "(Ljavax/jms/Message;)V", new Object(),
                new Object[] {null}, () -> AppMapStart.query(agent));
        agent.tick(1000);

        assertEquals("shop", out[0].get("AppMapAppNames"), agent.report());
        String servlet = AppMapStart.OrdersServlet.class.getName();
        assertTrue(DependencyMapTest.edges(agent, "Class").contains(servlet + " -> Database|java.sql.Statement (shop)"));
        // the root context has no name: the directive's applicationName owns the call
        assertTrue(DependencyMapTest.edges(agent, "Class").contains(servlet + " -> Database|java.sql.Statement (DefaultApplication)"));
        assertTrue(DependencyMapTest.edges(agent, "Class").contains("java.lang.Object -> Database|java.sql.Statement (Messaging)"));
    }
}
