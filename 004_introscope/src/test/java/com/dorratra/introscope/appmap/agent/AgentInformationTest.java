package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dorratra.introscope.spec.server.appmap.impl.AAppMapEdge;

import standin.StandInAgent;

/** The agent's description goes to the topology store, and its environment edge to the map. */
class AgentInformationTest {

    @Test
    void agentJsonAndEnvironmentEdgeReachTheManager() throws Throwable {
        StandInAgent agent = StandInAgent.start(AppMapStart.profile(), "appmap.pbd");
        agent.tick(30000);
        agent.tick(30000);

        List<Object> graphs = agent.getEnterpriseManager().getGraphs();
        assertEquals(1, graphs.size(), agent.report());
        Map graph = (Map) ((Map) graphs.get(0)).get("graph");
        Map vertex = (Map) ((List) graph.get("vertices")).get(0);
        assertEquals("AGENT:host1|Tomcat|Orders", vertex.get("id"));
        assertEquals("java", ((Map) vertex.get("attributes")).get("agentType"));
        assertTrue(agent.getLog().contains("[INFO] [Agent] Agent attributes sent to EM successfully"));

        AAppMapEdge edge = (AAppMapEdge) agent.getEnterpriseManager().getEdges().get(0);
        assertEquals("ENVIRONMENT_IDENTIFIERS_HEAD", edge.getHeadNode().getLabel());
        assertEquals("<ENVIRONMENT_IDENTIFIERS_OWNER>", edge.getOwnerName());
    }
}
