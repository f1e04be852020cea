/*
 * Checks what the agent records when an Integration Server calls a web service as a client, under
 * both the hc2 and the classic directives. Each test drives the consumer paths of IS 6.5, 7 and 8
 * through the WebServicesStart helpers, then reads the metrics and error snapshots. It asserts
 * per-operation response, fault and error counts, and the text each fault or failure leaves in the
 * snapshot. Failures print the agent's whole report, or the directives file being run.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.wm.lang.ns.NSName;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Consumer-side web-service metrics, errors and SOAP faults (IS 7, 8 and 6.5), hc2 and classic. */
class WebServicesConsumerTest {

    /**
     * Client-side metric paths: the namespace urn:orders appears as urn_orders, with the operation
     * last; each assertion appends a metric name after the colon.
     */
    static final String kSubmit = "WebServices|Client|urn_orders|submitOrder";
    static final String kCancel = "WebServices|Client|urn_orders|cancelOrder";

    @Test
    void aConsumerCallGivesItsMetricsAndAFaultIsCountedOnceWithItsText() throws Throwable {
        // Each iteration starts its own agent, so the counts asserted belong to that directives
        // file alone and are the same for both files.
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // A normal answer for submitOrder gives one response and no fault.
            WebServicesStart.consumer7(agent, "submitOrder", WebServicesStart.message("submitOrder", null));
            WebServicesStart.consumer7(agent, "cancelOrder", WebServicesStart.message(null, WebServicesStart.kFault));
            WebServicesStart.consumer8(agent, "cancelOrder", WebServicesStart.message(null, WebServicesStart.kFault));
            WebServicesStart.consumer65(agent, "cancelOrder", WebServicesStart.envelope(null, WebServicesStart.kFault));
            // Here faultstring is empty and the fault text sits in detail, yet the expected
            // snapshot still carries it, so this IS 6.5 client path takes its text from detail.
            WebServicesStart.soap65Consumer(agent, "cancelOrder",
                    "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><e:Fault><faultcode>e:Server"
                    + "</faultcode><faultstring/><faultactor/><detail>" + WebServicesStart.kFault
                    + "</detail></e:Fault></e:Body></e:Envelope>");
            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            assertEquals(Long.valueOf(1), metrics.getValue(kSubmit + ":Responses Per Interval"), agent.report());
            // Four cancelOrder calls run (IS 7, IS 8 and the two IS 6.5 forms), and each gives one
            // response and one fault, hence 4 and 4 and one snapshot per call.
            assertEquals(Long.valueOf(4), metrics.getValue(kCancel + ":Responses Per Interval"), agent.report());
            assertEquals(Long.valueOf(4), metrics.getValue(kCancel + ":SOAP Faults Per Interval"), agent.report());
            assertEquals("[" + kCancel + ": SOAP Fault:Order already shipped, " + kCancel + ": SOAP Fault:Order already shipped, "
                    + kCancel + ": SOAP Fault:Order already shipped, " + kCancel + ": SOAP Fault:Order already shipped]",
                    agent.getErrorSnapshots().toString(), directives);
        }
    }

    @Test
    void aFailedSoapHttpCallIsAnErrorAndAFaultWithoutTextIsNamedAfterTheOperation() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // The call fails before any response, so the exception must leave the agent unchanged;
            // it is counted as an error of submitOrder, with its message as the snapshot text.
            assertThrows(IllegalStateException.class, () -> agent.invoke("webmethods.service.Client", "invoke",
                    WebServicesStart.kPipeline, NSName.create("pub.client:soapHTTP"), new Object[] {WebServicesStart.pipeline(
                    "method", WebServicesStart.pipeline("namespaceName", "urn:orders", "localName", "submitOrder"))},
                    () -> { throw new IllegalStateException("connection refused"); }));
            // A fault with no faultstring at all makes the snapshot fall back to the metric path
            // followed by "SOAP Fault occured".
            WebServicesStart.consumer65(agent, "cancelOrder", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<e:Body><e:Fault><faultcode>e:Server</faultcode></e:Fault></e:Body></e:Envelope>");
            assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getValue(kSubmit + ":Errors Per Interval"),
                    agent.report());
            assertEquals("[" + kSubmit + ": connection refused, " + kCancel + ": SOAP Fault:" + kCancel + ":SOAP Fault occured]",
                    agent.getErrorSnapshots().toString(), directives);
        }
    }

    @Test
    void aFaultOutsideSoapIsAnErrorWithTheReasonsBody() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // The fault is given as response/fault/reasons in the pipeline rather than in a SOAP
            // envelope, so it counts as an error, and its text is the reason's *body value.
            agent.call("webmethods.ws.Consumer", "invoke", WebServicesStart.kPipeline, null, new Object[] {
                WebServicesStart.pipeline("wsdOperationName", "submitOrder", "wsdName", WebServicesStart.kService, "response",
                    WebServicesStart.pipeline("fault", WebServicesStart.pipeline("reasons", new Object[] {
                        WebServicesStart.pipeline("*body", "Service unavailable")})))}, null);
            assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getValue(kSubmit + ":Errors Per Interval"),
                    agent.report());
            assertEquals("[" + kSubmit + ": Service unavailable]", agent.getErrorSnapshots().toString(), directives);
        }
    }

    @Test
    void aFaultWhoseTextNodeIsEmptyIsCountedAndNamedAfterTheOperation() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            StandInAgent agent = WebServicesStart.start(directives);
            // This fault has faultstring x but an empty detail and still gets the fallback text,
            // which matches the detail-based reading in the first test.
            WebServicesStart.soap65Consumer(agent, "cancelOrder", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<e:Body><e:Fault><faultcode>e:Server</faultcode><faultstring>x</faultstring><faultactor/><detail/>"
                    + "</e:Fault></e:Body></e:Envelope>");
            // An empty faultstring element is treated like a missing one.
            WebServicesStart.consumer65(agent, "cancelOrder", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<e:Body><e:Fault><faultcode>e:Server</faultcode><faultstring/></e:Fault></e:Body></e:Envelope>");
            // Both faults are counted even though neither yields any text.
            assertEquals(Long.valueOf(2), agent.IAgent_getDataAccumulatorFactory().getValue(kCancel + ":SOAP Faults Per Interval"),
                    agent.report());
            String fallback = kCancel + ": SOAP Fault:" + kCancel + ":SOAP Fault occured";
            assertEquals("[" + fallback + ", " + fallback + "]", agent.getErrorSnapshots().toString(), directives);
        }
    }
}
