package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The aging time the manager answers starts the aging of what the map has already sent. */
class AgingFetchTest {

    @Test
    void managerGranularityAgesTheSentEdges() throws Throwable {
        StandInAgent agent = StandInAgent.start(AppMapStart.profile(), "appmap.pbd");
        agent.getEnterpriseManager().setAgingGranularity(600000);
        agent.tick(1000);
        assertTrue(agent.getLog().contains("[INFO] [AppMapOracle] App Map Aging set to 600000 ms, checking every 60000 ms."),
                agent.report());

        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(1000);
        int sent = DependencyMapTest.edges(agent, "Class").size();
        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(1000);
        assertEquals(sent, DependencyMapTest.edges(agent, "Class").size());

        agent.tick(660000);
        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(1000);
        assertEquals(2 * sent, DependencyMapTest.edges(agent, "Class").size());
    }
}
