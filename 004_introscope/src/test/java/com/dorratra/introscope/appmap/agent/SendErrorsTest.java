/*
 * The limit is two consecutive failures and the restart delay is 60000. The manager refuses while
 * two requests are sent across two ticks, and the test checks the limit log line and that no blame
 * stack allocators remain. It then lets the manager accept again, ticks past the delay, expects
 * four allocators back and an edge from a new request.
 */
package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** After consecutiveerrors.max failed sends the map turns off, and back on after the restart delay. */
class SendErrorsTest {

    @Test
    void failedSendsTurnTheMapOffUntilTheDelayPasses() throws Throwable {
        java.util.Properties profile = AppMapStart.profile();
        profile.setProperty("introscope.agent.appmap.consecutiveerrors.max", "2");
        profile.setProperty("introscope.agent.appmap.consecutiveerrors.restart.delay", "60000");
        StandInAgent agent = StandInAgent.start(profile, "appmap.pbd");
        agent.getEnterpriseManager().setRefusing(true);
        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(1000);
        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(1000);
        // Two ticks with the manager refusing are expected to reach the limit of 2 set above.
        assertTrue(agent.getLog().stream().anyMatch(line -> line.contains("Reached the limit of 2")), agent.report());
        assertEquals(0, agent.IAgent_getComponentTracer().getBlameStackAllocators().size());

        agent.getEnterpriseManager().setRefusing(false);
        // A tick equal to the 60000 restart delay is enough to turn the map back on.
        agent.tick(60000);
        assertEquals(4, agent.IAgent_getComponentTracer().getBlameStackAllocators().size());
        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(1000);
        assertTrue(DependencyMapTest.edges(agent, "Class").contains(
                AppMapStart.OrdersServlet.class.getName() + " -> Database|java.sql.Statement (orders)"), agent.report());
    }
}
