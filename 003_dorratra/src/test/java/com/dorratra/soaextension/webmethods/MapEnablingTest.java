/*
 * Checks which edges reach the application map after WebServicesStart.map runs services, web
 * services and JMS through an agent loaded with webmethods.pbd and appmap.pbd. The map's state
 * belongs to the JVM, so only the tail of the head-node labels is compared.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.spec.server.appmap.impl.AAppMapEdge;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** What the application map (004, whose state is the JVM's) is handed of services and web services. */
class MapEnablingTest {

    @Test
    void onlyInterestingServicesValidEndpointsAndSoapHttpCallsReachTheMap() throws Throwable {
        StandInAgent agent = WebServicesStart.start("webmethods.pbd", "appmap.pbd");
        WebServicesStart.map(agent);
        List<String> heads = new ArrayList<String>();
        // One label per edge, taken from its head node, in the order getEdges returns the edges.
        for (Object edge : agent.getEnterpriseManager().getEdges()) {
            heads.add(((AAppMapEdge) edge).getHeadNode().getLabel());
        }
        assertTrue(heads.toString().endsWith(
                "orders|submit, WebServices|Server|urn_orders|submitOrder, WebServices|Client|urn_orders|submitOrder, "
                + "javax.jms.MessageListener|onMessage, javax.jms.MessageListener]"), heads + agent.report());
    }
}
