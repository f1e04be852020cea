package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dorratra.introscope.spec.server.appmap.impl.AAppMapEdge;

import standin.StandInAgent;

/** Nested monitored calls reach the manager as an edge between their vertices. */
class DependencyMapTest {

    /** Each edge the manager holds as "tail -> head (owner)", for the given hierarchy level. */
    static List<String> edges(StandInAgent agent, String level) {
        List<String> result = new ArrayList<String>();
        // Each received object is cast to AAppMapEdge. The level is compared as text through
        // String.valueOf, so a null level becomes "null" and matches only that string.
        for (Object received : agent.getEnterpriseManager().getEdges()) {
            AAppMapEdge edge = (AAppMapEdge) received;
            if (String.valueOf(edge.getHeadNode().getParentHierarchyLevel()).equals(level)) {
                result.add(edge.getTailNode().getLabel() + " -> " + edge.getHeadNode().getLabel() + " (" + edge.getOwnerName() + ")");
            }
        }
        return result;
    }

    @Test
    void servletCallingDatabaseGivesOneEdge() throws Throwable {
        StandInAgent agent = StandInAgent.start(AppMapStart.profile(), "appmap.pbd");
        AppMapStart.servletWithQuery(agent, "/orders");
        AppMapStart.servletWithQuery(agent, "/orders");
        // The clock moves on before any edge is read, and the assertions below rely on the edges
        // having reached the manager by then.
        agent.tick(1000);

        String servlet = AppMapStart.OrdersServlet.class.getName();
        List<String> classEdges = edges(agent, "Class");
        assertTrue(classEdges.contains(servlet + " -> Database|java.sql.Statement (orders)"), agent.report());
        assertTrue(classEdges.contains("OutsideWorld -> " + servlet + " (orders)"));
        // Two requests to the same path still give exactly two class-level edges, so a repeated
        // call adds no edge of its own.
        assertEquals(2, classEdges.size());
        // Index 1 is taken from the full list, across all levels, and the test expects that edge
        // to run from this agent's node on host1 to a Database vertex.
        AAppMapEdge edge = (AAppMapEdge) agent.getEnterpriseManager().getEdges().get(1);
        assertEquals("Orders", edge.getTailNode().getAgentName());
        assertEquals("host1", edge.getTailNode().getHostName());
        assertEquals("Database", edge.getHeadNode().getVertexType());
        assertTrue(!edge.isCrossProcess() && edges(agent, "MethodClass").contains(servlet + "|service -> Database|java.sql.Statement|executeQuery (orders)"));
    }
}
