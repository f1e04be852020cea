package com.dorratra.soaextension.tibcobw;

import static com.dorratra.soaextension.tibcobw.WebServiceCalls.metric;
import static com.dorratra.soaextension.tibcobw.WebServiceCalls.parameters;
import static com.dorratra.soaextension.tibcobw.WebServiceCalls.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.soaextension.tibcobw.transport.RequestExecuterCreationTracer;
import com.tibco.xml.soap.impl.transport.RequestExecutor;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/**
 * 007's web services and EMS/JMS through its classic directives (tibcobw007-webservices.pbd) and its hc2 ones
 * (tibcobw007-webservices-hc2.pbd), as the agent joins them.
 */
class WebServicesAddonTest {

    static final String kClassic = "tibcobw007-webservices.pbd";
    static final String kHc2 = "tibcobw007-webservices-hc2.pbd";
    /**
     * Suffix that turns a metric path into its per-interval response count.
     */
    static final String kRpi = ":Responses Per Interval";

    @Test
    void serverNamesEachOperationAndReportsEachFaultWithItsOwnText() throws Throwable {
        for (String directives : new String[] {kClassic, kHc2}) {
            StandInAgent agent = WebServiceCalls.startAgent(directives);
            // Three server calls: one succeeds, one faults with a text, and one faults without a
            // text.
            WebServiceCalls.serve(agent, "urn:orders", "placeOrder", false, null);
            WebServiceCalls.serve(agent, "urn:orders", "cancelOrder", true, "Order 42 is unknown");
            WebServiceCalls.serve(agent, "urn:orders", "cancelOrder", true, null);
            String report = agent.report();
            // Classic names the service by its endpoint URL, while hc2 names it by its namespace
            // with ':' written as '_'.
            String service = directives == kHc2 ? "WebServices|Server|urn_orders"
                    : "WebServices|Server|http_//bw-host_8080/orders/OrderService";
            assertEquals(1, metric(agent, service + "|placeOrder" + kRpi), report);
            assertEquals(2, metric(agent, service + "|cancelOrder" + kRpi), report);
            // Hc2 counts faults on the service, while classic counts them on the operation; both
            // faulting calls count, giving 2.
            assertEquals(2, metric(agent, (directives == kHc2 ? service : service + "|cancelOrder")
                    + ":SOAP Faults Per Interval"), report);
            // Only the fault that carries a text is sent, so its text appears once.
            assertEquals(1, sent(agent, "Order 42 is unknown"), report);
            if (directives == kHc2) {
                String uri = WebServiceCalls.kService;
                // Under hc2, each of the three served calls records the service URI as its
                // servicename parameter.
                assertEquals(Arrays.asList(uri, uri, uri), parameters(agent,
                        "com.tibco.xml.soap.impl.DefaultSoapApplication.service", "servicename"), report);
            }
        }
    }

    @Test
    void clientCallsAreNamedOverHttpAndJmsAndOnlyFaultTextsAreSoapFaults() throws Throwable {
        for (String directives : new String[] {kClassic, kHc2}) {
            StandInAgent agent = WebServiceCalls.startAgent(directives);
            // One HTTP call succeeds, one JMS call ends in a SOAP fault, and a second JMS call
            // ends in a plain error.
            WebServiceCalls.callService(agent, WebServiceCalls.httpRequestor("urn:quotes",
                    WebServiceCalls.kQuoteService, "getQuote"), "", null);
            WebServiceCalls.callService(agent, WebServiceCalls.jmsRequestor("urn:stock", WebServiceCalls.kQuoteQueue,
                    "reserve"), "", WebServiceCalls.fault("Out of stock"));
            WebServiceCalls.callService(agent, WebServiceCalls.jmsRequestor("urn:stock", WebServiceCalls.kQuoteQueue,
                    "reserve"), "", WebServiceCalls.error("connection lost"));
            String report = agent.report();
            boolean hc2 = directives == kHc2;
            assertEquals(1, metric(agent, (hc2 ? "WebServices|Client|urn_quotes"
                    : "WebServices|Client|http_//ws-host_9090/WSAP1/getQuote|getQuote") + kRpi), report);
            String faulted = hc2 ? "WebServices|Client|urn_stock|reserve" : "WebServices|Client|jms_//quotes.request";
            // Both JMS calls count as responses under the same name.
            assertEquals(2, metric(agent, (hc2 ? "WebServices|Client|urn_stock" : faulted + "|reserve") + kRpi), report);
            // Both the fault and the plain error count as errors, giving 2, but only the fault
            // counts as a SOAP fault.
            assertEquals(2, metric(agent, faulted + ":Errors Per Interval"), report);
            assertEquals(1, metric(agent, faulted + ":SOAP Faults Per Interval"), report);
            assertEquals(1, sent(agent, "SOAP Fault: " + faulted + ": Out of stock"), report);
            // The plain error has no fault text, so no message ending in "null" is sent.
            assertEquals(0, sent(agent, "SOAP Fault: " + faulted + ": null"), report);
            if (hc2) {
                // The servicename values follow call order: the HTTP service first, then the queue
                // for each JMS call.
                assertEquals(Arrays.asList(WebServiceCalls.kQuoteService, WebServiceCalls.kQuoteQueue,
                        WebServiceCalls.kQuoteQueue), parameters(agent, "com.tibco.plugin.soap.SoapSendReceiveActivity.eval",
                        "servicename"), report);
            }
        }
    }

    /** A quoted empty SOAPAction is named Default; a request executor made without a transport context is named unknown. */
    @Test
    void anEmptyActionAndAMissingTransportContextAreNamed() throws Throwable {
        for (String directives : new String[] {kClassic, kHc2}) {
            StandInAgent agent = WebServiceCalls.startAgent(directives);
            WebServiceCalls.serve(agent, "urn:orders", "", false, null);
            // The front-end name uses the endpoint's path without host or port, with Default as
            // the operation.
            assertEquals(1, metric(agent, "Frontends|WebServices|orders/OrderService|Default" + kRpi), agent.report());
        }
        StandInAgent agent = WebServiceCalls.startAgent(kHc2);
        // the context's position is searched for until found (an earlier test may have found it)
        Field found = RequestExecuterCreationTracer.class.getDeclaredField("transportContextPositionFound");
        found.setAccessible(true);
        // Passing null sets the static field, so this agent searches again.
        found.set(null, false);
        // The executor gets a null context, and the constructor call is replayed to the agent with
        // a null argument.
        RequestExecutor executor = new RequestExecutor(null);
        agent.call("com.tibco.xml.soap.impl.transport.RequestExecutor", "<init>", "(LJakartaTransportContext;)V", executor,
                new Object[] {null}, null);
        // The body returns null, so the backend name comes from the missing context alone.
        agent.invoke("com.tibco.xml.soap.impl.transport.RequestExecutor", "run", "()V", executor, null, () -> null);
        String report = agent.report();
        assertTrue(report.contains("Backends|WebServices|unknown"), report);
        // Checks that "unknown" is reported whole and not cut by one character.
        assertFalse(report.contains("|nknown"), report);
    }

    @Test
    void requestCarriesItsCorrelationAndSessionToItsThread() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent(kHc2);
        // The input's part before the space holds the session id and sequence number; the array
        // holds the transaction id, the field map made, the field map carried, the request
        // thread's id and its trace parameters.
        String[] handOff = WebServiceCalls.handOff(agent, "ABCDEFGHIJ|42 http://ws-host:9090/WSAP1/getQuote");
        String report = agent.report();
        // The request thread's id extends the process transaction id after a colon.
        assertTrue(handOff[3].startsWith(handOff[0] + ":"), report);
        assertTrue(handOff[1].contains("namespace=urn:quotes") && handOff[1].contains("operation=getQuote"), report);
        assertTrue(handOff[2].contains("WilyTraceID=" + handOff[3]) && handOff[2].contains("SessionID=ABCDEFGHIJ"), report);
        assertTrue(handOff[4].contains("Session ID=ABCDEFGHIJ") && handOff[4].contains("Sequence Number=42"), report);
        // The backend name writes host:port as host-port, followed by the path and operation.
        assertEquals(1, metric(agent, "Backends|WebServices|ws-host-9090/WSAP1/getQuote|WSAP1|getQuote" + kRpi), report);
    }

    @Test
    void emsSendNamesItsServerAndQueueAndAReceiveItsQueue() throws Throwable {
        for (String directives : new String[] {kClassic, kHc2}) {
            StandInAgent agent = WebServiceCalls.startAgent(directives);
            // While the producer sends, the blame stack shows the queue component.
            assertEquals("Backends|EMS|Queue|orders", WebServiceCalls.send(agent, "tcp://ems-host:7222", "orders"));
            WebServiceCalls.receive(agent, "orders");
            String report = agent.report();
            assertEquals(1, metric(agent, "Backends|TIBCO EMS Server at ems-host on port 7222" + kRpi), report);
            // The send is counted under the EMS server's name only, so the queue component shows
            // 0.
            assertEquals(0, metric(agent, "Backends|EMS|Queue|orders" + kRpi), report);
            assertEquals("TIBCO EMS Server at ems-host on port 7222",
                    parameters(agent, "com.tibco.tibjms.TibjmsxSessionImp.send", "messageserver").get(0), report);
            // The receive is counted as a JMS front end on the queue.
            assertEquals(1, metric(agent, "Frontends|JMS|Queue|orders" + kRpi), report);
        }
    }
}
