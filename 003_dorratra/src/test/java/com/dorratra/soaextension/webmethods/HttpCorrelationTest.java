/*
 * Checks that HTTP entry points adopt an incoming CorID header as the thread's id. It also checks
 * that outgoing HTTP calls carry the current id, and that the service filter and the read and
 * insertion switches turn each side off. Request bodies built by seeId write what they observe
 * into the static seen slot, and the assertions read it afterwards. seen is never cleared, so each
 * assertion reads whatever the last body to run wrote.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The HTTP front end, the incoming CorID header and the CorID header of outgoing HTTP calls. */
class HttpCorrelationTest {

    /**
     * A one-element array lets the lambdas assign to it. It is shared by every test in the class.
     */
    static String[] seen = new String[1];

    /**
     * The id is read when the request handler runs the body, not when seeId is called. It is
     * therefore the id on the thread inside the request.
     */
    static StandInAgent.Body seeId(final StandInAgent agent) {
        return () -> seen[0] = WebServicesStart.incomingId(agent);
    }

    @Test
    void anInvokeRequestWithCorIdGivesFrontEndMetricsAndTheIdOnTheThread() throws Throwable {
        StandInAgent agent = WebServicesStart.start("webmethods.pbd");
        // The incoming CorID header is T9:1, and the body must see exactly this id.
        WebServicesStart.invokeRequest(agent, "orders:submit", seeId(agent), "CorID", "T9:1");
        assertEquals("T9:1", seen[0]);
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        // The invoke request opens the Webmethods front end under its Default URL, with one
        // response counted.
        assertEquals(Long.valueOf(1), metrics.getValue("Frontends|Apps|Webmethods|URLs|Default:Responses Per Interval"),
                agent.report());
        // The first trace's parameters start with the URL derived from the service name, so
        // orders:submit gives invoke/orders/submit. Server name, port and HTTP method follow in
        // that order.
        assertTrue(agent.getTraces().get(0).getParameters().toString().startsWith(
                "{URL=invoke/orders/submit, Server Name=is1, Server Port=5555, HTTP Method=POST,"), agent.report());
    }

    @Test
    void soapAndRestRequestsAdoptTheirHeaderAndRestRequestsAreNamedByTheirUrl() throws Throwable {
        StandInAgent agent = WebServicesStart.start("webmethods.pbd");
        WebServicesStart.soapRequest(agent, seeId(agent), "CorID", "T9:2");
        assertEquals("T9:2", seen[0]);
        // A REST request is named by its path after rest/, so rest/orders/status gives the
        // orders/status front-end metric.
        WebServicesStart.httpRequest(agent, "rest/orders/status", seeId(agent), "CorID", "T9:3");
        assertEquals("T9:3", seen[0]);
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getValue(
                "Frontends|Apps|Webmethods|URLs|orders/status:Responses Per Interval"), agent.report());
        // Under the classic directives, both a plain HTTP request and an invoke request must still
        // adopt the header.
        StandInAgent classic = WebServicesStart.start("webmethods-classic.pbd");
        WebServicesStart.httpRequest(classic, "invoke/orders/status", seeId(classic), "CorID", "T9:4");
        assertEquals("T9:4", seen[0], classic.report());
        WebServicesStart.invokeRequest(classic, "orders:submit", seeId(classic), "CorID", "T9:7");
        assertEquals("T9:7", seen[0], classic.report());
    }

    @Test
    void anExcludedServiceOrTheReadSwitchOffAdoptsNothing() throws Throwable {
        StandInAgent agent = WebServicesStart.start("webmethods.pbd");
        // pub.flow:debugLog is expected to be excluded: no id is adopted and no trace is recorded.
        WebServicesStart.invokeRequest(agent, "pub.flow:debugLog", seeId(agent), "CorID", "T9:5");
        assertNull(seen[0]);
        assertTrue(agent.getTraces().isEmpty(), agent.report());
        Properties profile = WebMethodsStart.profile();
        // With the read switch off in the profile, no id is adopted, even for a service that is
        // not excluded.
        profile.setProperty("com.dorratra.introscope.agent.httpheaderread.enabled", "false");
        StandInAgent off = StandInAgent.start(profile, "webmethods-classic.pbd");
        WebServicesStart.invokeRequest(off, "orders:submit", seeId(off), "CorID", "T9:6");
        assertNull(seen[0]);
    }

    @Test
    void outgoingHttpCallsCarryTheCurrentId() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            final StandInAgent agent = WebServicesStart.start(directives);
            // Outgoing calls run inside a front end so that a current id exists. currentId reads
            // that same id.
            agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
                String id = WebServicesStart.currentId();
                // The outgoing context must list exactly one CorID header whose value is the
                // current id.
                assertEquals("http://partner:5555/invoke/partner/receive {CorID=" + id + "}",
                        WebServicesStart.outgoingContext(agent, "http://partner:5555/invoke/partner/receive").toString());
                assertEquals(id, WebServicesStart.openConnection(agent, new URL("http://partner:5555/invoke/partner/receive"))
                        .getRequestProperty("CorID"));
                // The 6.5 client receives a pipeline holding a headers document. Its CorID entry
                // must start with the id's text up to and including the first colon; for an id a:b
                // that prefix is a:.
                IData pipeline = WebServicesStart.pipeline("headers", WebServicesStart.pipeline());
                agent.call("webmethods.client.Http65", "invoke", WebServicesStart.kPipeline, null, new Object[] {pipeline}, null);
                assertTrue(ValuesEmulator.getString((IData) ValuesEmulator.get(pipeline, "headers"), "CorID")
                        .startsWith(id.substring(0, id.indexOf(':') + 1)), pipeline.toString());
                return null;
            });
        }
    }

    @Test
    void anExcludedServiceOrTheInsertionSwitchOffSendsNoId() throws Throwable {
        final StandInAgent agent = WebServicesStart.start("webmethods.pbd");
        // A URL that names the excluded debugLog service must get no CorID request property on its
        // connection.
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> seen[0] = WebServicesStart.openConnection(agent,
                new URL("http://partner:5555/invoke/pub.flow/debugLog")).getRequestProperty("CorID"));
        assertNull(seen[0]);
        Properties profile = WebMethodsStart.profile();
        profile.setProperty("com.dorratra.introscope.agent.httpheaderinsertion.enabled", "false");
        final StandInAgent off = StandInAgent.start(profile, "webmethods.pbd");
        // With insertion off, the outgoing context has an empty header map and the 6.5 pipeline
        // gets no headers document.
        assertEquals("http://partner:5555/invoke/partner/receive {}",
                WebServicesStart.outgoingContext(off, "http://partner:5555/invoke/partner/receive").toString());
        assertNull(ValuesEmulator.get(WebServicesStart.outgoing65(off), "headers"));
    }
}
