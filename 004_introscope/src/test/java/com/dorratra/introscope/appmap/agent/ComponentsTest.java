package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.dorratra.introscope.spec.server.appmap.impl.AAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.impl.AParentChildVertex;

import standin.StandInAgent;

/** With metrics on, a component's vertex carries its metric names and links to its class vertex. */
class ComponentsTest {

    @Test
    void methodVertexCarriesMetricsAndLinksToItsClass() throws Throwable {
        Properties profile = AppMapStart.profile();
        profile.setProperty("introscope.agent.appmap.metrics.enabled", "true");
        StandInAgent agent = StandInAgent.start(profile, "appmap.pbd");
        AppMapStart.servletWithQuery(agent, "/orders");
        // The vertices are read only after the agent's clock has moved 1000 ms on from the
        // request.
        agent.tick(1000);

        String servlet = AppMapStart.OrdersServlet.class.getName();
        List<String> metrics = new ArrayList<String>();
        // Holds only the last parent-child vertex seen; it stays null if none arrived, and then
        // the assertion on it fails.
        String parent = null;
        for (Object received : agent.getEnterpriseManager().getVertices()) {
            AAppMapVertex vertex = (AAppMapVertex) received;
            if (vertex instanceof AParentChildVertex) {
                // For a servlet class S this gives "S|service in S", the method vertex linked to
                // its class vertex.
                parent = vertex.getLabel() + " in " + vertex.getParent().getLabel();
            } else {
                metrics.add(vertex.getLabel() + ": " + vertex.getMetricPaths());
            }
        }
        // For servlet class S the plain vertex list must hold "S|service: [Servlets|S]", the
        // method label with its one metric path.
        assertTrue(metrics.contains(servlet + "|service: [Servlets|" + servlet + "]"), agent.report());
        assertEquals(servlet + "|service in " + servlet, parent);
    }
}
