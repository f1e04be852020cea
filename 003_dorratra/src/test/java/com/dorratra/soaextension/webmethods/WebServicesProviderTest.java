/*
 * Checks what the agent records when an Integration Server answers web-service requests, under
 * both the hc2 and the classic directives. The tests send requests through the IS 6.5, 7 and 8
 * provider paths in WebServicesStart, sometimes with a body that answers or throws. They then
 * assert per-operation response, fault and error counts and the error snapshots. Two tests cover
 * how the operation is found when the SOAP action comes only from the HTTP header. The last test
 * also checks that a cache of names keeps operations apart.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.wm.app.b2b.server.WebServicesProcessImpl;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import webmethods.http.HttpState;

/** Provider-side web-service metrics and SOAP faults (IS 7, 8 and 6.5), with the hc2 and the classic directives. */
class WebServicesProviderTest {

    /**
     * Server-side metric paths; only the operation differs between the two.
     */
    static final String kSubmit = "WebServices|Server|urn_orders|submitOrder";
    static final String kCancel = "WebServices|Server|urn_orders|cancelOrder";

    @Test
    void twoOperationsGiveTwoMetricSetsAndAFaultOneCountWithItsText() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            final StandInAgent agent = WebServicesStart.start(directives);
            // respond7 runs inside the body, while the request opened by provider7 is still in
            // progress, and it reports the response for the same SOAP action.
            WebServicesStart.provider7(agent, "submitOrder", WebServicesStart.message("submitOrder", null),
                    () -> WebServicesStart.respond7(agent, "submitOrder", WebServicesStart.message("submitOrder", null)));
            // The answer to cancelOrder is a fault, so it gives one response, one fault and one
            // snapshot carrying the fault text.
            WebServicesStart.provider7(agent, "cancelOrder", WebServicesStart.message("cancelOrder", null),
                    () -> WebServicesStart.respond7(agent, "cancelOrder", WebServicesStart.message(null, WebServicesStart.kFault)));
            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            assertEquals(Long.valueOf(1), metrics.getValue(kSubmit + ":Responses Per Interval"), agent.report());
            assertEquals(Long.valueOf(1), metrics.getValue(kCancel + ":Responses Per Interval"), directives);
            assertEquals(Long.valueOf(1), metrics.getValue(kCancel + ":SOAP Faults Per Interval"), agent.report());
            // An operation that never faulted has no fault metric at all, so the value is null
            // rather than zero.
            assertNull(metrics.getValue(kSubmit + ":SOAP Faults Per Interval"), directives);
            assertEquals("[" + kCancel + ": SOAP Fault:Order already shipped]", agent.getErrorSnapshots().toString());
        }
    }

    @Test
    void is8TakesTheSoapActionFromTheHeaderWithoutItsQuotesAndIs65FromTheBody() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // The processing object's SOAP action is null, and only the HTTP header SOAPAction
            // carries it, in quotes; the expected cancelOrder metric shows the quotes are stripped
            // before the action is matched against the descriptor.
            agent.call("com.wm.app.b2b.server.WebServicesProcessImpl", "process", "()V",
                    new WebServicesProcessImpl(WebServicesStart.kDescriptor, null,
                            new HttpState("ws/orders.ws:OrderService", "is1", 5555, "SOAPAction", "\"urn:orders/cancelOrder\""),
                            WebServicesStart.message(null, WebServicesStart.kFault)),
                    new Object[] {WebServicesStart.values(null), Boolean.TRUE}, null);
            // The IS 6.5 request carries no SOAP action, so the operation is taken from the body's
            // submitOrder element.
            WebServicesStart.provider65(agent, WebServicesStart.envelope("submitOrder", null), () -> null);
            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            assertEquals(Long.valueOf(1), metrics.getValue(kCancel + ":Responses Per Interval"), agent.report());
            assertEquals(Long.valueOf(1), metrics.getValue(kSubmit + ":Responses Per Interval"), agent.report());
            // IS 8's fault, its SOAP action in the processing object
            WebServicesStart.provider8(agent, "submitOrder", WebServicesStart.message("submitOrder", null),
                    WebServicesStart.message(null, WebServicesStart.kFault));
            // The fault message's body names no operation, yet the fault is counted under
            // submitOrder, the operation of the action held by the processing object.
            assertEquals(Long.valueOf(1), metrics.getValue(kSubmit + ":SOAP Faults Per Interval"), agent.report());
        }
    }

    @Test
    void soapExceptionsAreFaultsOtherExceptionsErrorsAndAnEmptyBodyIsNoEndpoint() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // A SOAPException thrown while handling the request is still rethrown, but it is
            // counted as a SOAP fault of cancelOrder (named from the request body), not as an
            // error.
            assertThrows(javax.xml.soap.SOAPException.class, () -> WebServicesStart.soapProvider(agent,
                    WebServicesStart.message("cancelOrder", null), () -> { throw new javax.xml.soap.SOAPException("unknown"); }));
            // Any other exception counts as an error of the operation in the request body.
            assertThrows(IllegalStateException.class, () -> WebServicesStart.soapProvider(agent,
                    WebServicesStart.message("submitOrder", null), () -> { throw new IllegalStateException("closed"); }));
            // With an empty body there is no operation, so nothing is recorded: no UnknownService
            // metric and no snapshot.
            assertThrows(IllegalStateException.class, () -> WebServicesStart.soapProvider(agent,
                    WebServicesStart.message(null, null), () -> { throw new IllegalStateException("empty"); }));
            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            assertEquals(Long.valueOf(1), metrics.getValue(kCancel + ":SOAP Faults Per Interval"), agent.report());
            assertNull(metrics.getValue(kCancel + ":Errors Per Interval"), agent.report());
            assertEquals(Long.valueOf(1), metrics.getValue(kSubmit + ":Errors Per Interval"), agent.report());
            assertNull(metrics.getValue("WebServices|Server|UnknownService|UnknownOperation:Responses Per Interval"));
            // The two snapshots come from the fault and the submitOrder error; the empty-body
            // failure adds none.
            assertEquals(2, agent.getErrorSnapshots().size(), agent.report());
        }
    }

    @Test
    void aFaultWithoutTextIsNamedAfterTheOperation() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            final StandInAgent agent = WebServicesStart.start(directives);
            // message(null, "") gives an empty faultstring, so the snapshot falls back to the
            // metric path and "SOAP Fault occured".
            WebServicesStart.provider7(agent, "cancelOrder", WebServicesStart.message("cancelOrder", null),
                    () -> WebServicesStart.respond7(agent, "cancelOrder", WebServicesStart.message(null, "")));
            assertEquals("[" + kCancel + ": SOAP Fault:" + kCancel + ":SOAP Fault occured]",
                    agent.getErrorSnapshots().toString(), directives);
        }
    }

    @Test
    void is8TakesAnUnquotedSoapActionAsItIsAndCachedNamesKeepTheOperationsApart() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // Without quotes, the header value is matched as it stands.
            agent.call("com.wm.app.b2b.server.WebServicesProcessImpl", "process", "()V",
                    new WebServicesProcessImpl(WebServicesStart.kDescriptor, null,
                            new HttpState("ws/orders.ws:OrderService", "is1", 5555, "SOAPAction", "urn:orders/cancelOrder"),
                            WebServicesStart.message(null, WebServicesStart.kFault)),
                    new Object[] {WebServicesStart.values(null), Boolean.TRUE}, null);
            assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getValue(kCancel + ":Responses Per Interval"),
                    agent.report());
        }
        // After the loop, a separate agent runs with names.cache on, only webmethods.pbd and
        // without the application-map settings that WebServicesStart.start adds.
        Properties profile = WebMethodsStart.profile();
        profile.setProperty("names.cache", "true");
        StandInAgent agent = StandInAgent.start(profile, "webmethods.pbd");
        // submitOrder runs first; if its cached name were reused for the next request, cancelOrder
        // would have no metric, so a count of 1 shows each operation keeps its own name.
        WebServicesStart.provider8(agent, "submitOrder", WebServicesStart.message("submitOrder", null), WebServicesStart.message("submitOrder", null));
        WebServicesStart.provider8(agent, "cancelOrder", WebServicesStart.message("cancelOrder", null), WebServicesStart.message("cancelOrder", null));
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getValue(kCancel + ":Responses Per Interval"),
                agent.report());
    }
}
