/*
 * Runs server and client SOAP calls, a cross-thread request hand-off, and EMS send and receive
 * through WebServiceCalls, on an agent loaded with tibcobw006-webservices.pbd. Metrics,
 * trace-component parameters and error snapshots are then read back from that agent. Each test
 * starts its own agent, so counts never carry over between tests. The expected metric names turn a
 * namespace's ':' into '_' (urn:orders becomes urn_orders) and end with the kRpi suffix.
 */
package com.dorratra.soaextension.tibcobw;

import static com.dorratra.soaextension.tibcobw.WebServiceCalls.metric;
import static com.dorratra.soaextension.tibcobw.WebServiceCalls.parameters;
import static com.dorratra.soaextension.tibcobw.WebServiceCalls.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.soaextension.tibcobw.transport.tracer.RequestExecuterCreationTracer;
import com.tibco.xml.soap.impl.transport.RequestExecutor;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** 006's web services and EMS/JMS through tibcobw006-webservices.pbd, as the agent joins them. */
class WebServicesTest {

    /**
     * Suffix of the per-interval response counters asserted throughout.
     */
    static final String kRpi = ":Responses Per Interval";

    @Test
    void serverNamesEachOperationAndCountsAFaultOnce() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006-webservices.pbd");
        // Two placeOrder calls and one faulting cancelOrder give counts of 2 and 1 per operation,
        // 2 under Frontends, and exactly one SOAP fault and one matching error snapshot for the
        // namespace.
        WebServiceCalls.serve(agent, "urn:orders", "placeOrder", false, null);
        WebServiceCalls.serve(agent, "urn:orders", "cancelOrder", true, "Order 42 is unknown");
        WebServiceCalls.serve(agent, "urn:orders", "placeOrder", false, null);
        String report = agent.report();
        assertEquals(2, metric(agent, "WebServices|Server|urn_orders|placeOrder" + kRpi), report);
        assertEquals(1, metric(agent, "WebServices|Server|urn_orders|cancelOrder" + kRpi), report);
        assertEquals(2, metric(agent, "Frontends|WebServices|orders/OrderService|placeOrder" + kRpi), report);
        assertEquals(1, metric(agent, "WebServices|Server Replies|http_//bw-host_8080/orders/OrderService|cancelOrder"
                + kRpi), report);
        assertEquals(1, metric(agent, "WebServices|Server|urn_orders:SOAP Faults Per Interval"), report);
        assertEquals(1, sent(agent, "SOAP Fault: WebServices|Server|urn_orders: Order 42 is unknown"),
                report);
        // the operation's name is cached by its key: the later call's parameters still name the service
        String service = "com.tibco.xml.soap.impl.DefaultSoapApplication.service";
        // Three service calls give three trace components, whose parameters appear in call order.
        assertEquals(Arrays.asList(WebServiceCalls.kService, WebServiceCalls.kService, WebServiceCalls.kService),
                parameters(agent, service, "servicename"), report);
        assertEquals(Arrays.asList("placeOrder", "cancelOrder", "placeOrder"), parameters(agent, service, "operationname"),
                report);
    }

    @Test
    void clientCallsAreNamedOverHttpAndJmsAndOnlyFaultTextsAreSoapFaults() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006-webservices.pbd");
        // An HTTP getQuote call succeeds, then two JMS reserve calls fail, one with a fault and
        // one with a plain error; callService swallows the ActivityException, so the test
        // continues.
        WebServiceCalls.callService(agent, WebServiceCalls.httpRequestor("urn:quotes", WebServiceCalls.kQuoteService,
                "getQuote"), "", null);
        WebServiceCalls.callService(agent, WebServiceCalls.jmsRequestor("urn:stock", WebServiceCalls.kQuoteQueue,
                "reserve"), "", WebServiceCalls.fault("Out of stock"));
        WebServiceCalls.callService(agent, WebServiceCalls.jmsRequestor("urn:stock", WebServiceCalls.kQuoteQueue,
                "reserve"), "", WebServiceCalls.error("connection lost"));
        String report = agent.report();
        assertEquals(1, metric(agent, "WebServices|Client|urn_quotes|getQuote" + kRpi), report);
        assertEquals(2, metric(agent, "WebServices|Client|urn_stock|reserve" + kRpi), report);
        assertEquals(Arrays.asList(WebServiceCalls.kQuoteService, WebServiceCalls.kQuoteQueue, WebServiceCalls.kQuoteQueue),
                parameters(agent, "com.tibco.plugin.soap.SoapSendReceiveActivity.eval", "servicename"), report);
        // Both failed reserve calls count as errors (2), but only the one whose data holds text
        // counts as a SOAP fault (1); the plain error's snapshot names the exception class and
        // message.
        assertEquals(2, metric(agent, "WebServices|Client|urn_stock:Errors Per Interval"), report);
        assertEquals(1, metric(agent, "WebServices|Client|urn_stock:SOAP Faults Per Interval"), report);
        assertEquals(1, sent(agent, "SOAP Fault: WebServices|Client|urn_stock: Out of stock"), report);
        assertEquals(1, sent(agent, "WebServices|Client|urn_stock: "
                + "com.tibco.pe.plugin.ActivityException: connection lost"), report);
    }

    /** A quoted empty SOAPAction is named Default; a request executor made without a transport context is still made. */
    @Test
    void anEmptyActionIsNamedAndAMissingTransportContextIsSkipped() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006-webservices.pbd");
        // An empty operation makes the SOAPAction a pair of empty quotes, which is reported under
        // Default.
        WebServiceCalls.serve(agent, "urn:orders", "", false, null);
        assertEquals(1, metric(agent, "Frontends|WebServices|orders/OrderService|Default" + kRpi), agent.report());
        // the context's position is searched for until found (an earlier test may have found it)
        Field found = RequestExecuterCreationTracer.class.getDeclaredField("transportContextPositionFound");
        found.setAccessible(true);
        found.set(null, false);
        // After the flag is reset, a RequestExecutor with a null context is constructed through
        // the agent, and the call must complete without throwing.
        agent.call("com.tibco.xml.soap.impl.transport.RequestExecutor", "<init>", "(LJakartaTransportContext;)V",
                new RequestExecutor(null), new Object[] {null}, null);
    }

    @Test
    void requestCarriesItsCorrelationAndSessionToItsThread() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006-webservices.pbd");
        // The input "ABCDEFGHIJ|42" matches the default session expression (\w{10})\|(\d+): group
        // 1 gives session id ABCDEFGHIJ and group 2 gives sequence number 42.
        String[] handOff = WebServiceCalls.handOff(agent, "ABCDEFGHIJ|42 http://ws-host:9090/WSAP1/getQuote");
        String report = agent.report();
        // The correlation id seen on the request thread begins with the process's transaction id
        // and a colon, so the thread has taken on the process's transaction.
        assertTrue(handOff[3].startsWith(handOff[0] + ":"), report);
        assertTrue(handOff[1].contains("namespace=urn:quotes") && handOff[1].contains("operation=getQuote"), report);
        // Once the executor is made, the context's field map holds the correlation id as a trace
        // field and the session id, alongside the namespace it had from the start.
        assertTrue(handOff[2].contains("WilyTraceID=" + handOff[3]) && handOff[2].contains("SessionID=ABCDEFGHIJ")
                && handOff[2].contains("namespace=urn:quotes"), report);
        assertTrue(handOff[4].contains("Session ID=ABCDEFGHIJ") && handOff[4].contains("Sequence Number=42"), report);
        assertEquals(Arrays.asList("getQuote"),
                parameters(agent, "com.tibco.xml.soap.impl.transport.RequestExecutor.run", "operation"), report);
        // The backend name is built from the URL: ws-host:9090 becomes ws-host-9090, followed by
        // the path and then the WSAP1 and getQuote segments.
        assertEquals(1, metric(agent, "Backends|WebServices|ws-host-9090/WSAP1/getQuote|WSAP1|getQuote" + kRpi), report);
    }

    @Test
    void aRequestWithoutSessionKeepsItsServiceButNoEarlierSession() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006-webservices.pbd");
        // The first call carries a session in its input; the later hand-off's input has none, so
        // its context must not inherit the earlier SessionID.
        WebServiceCalls.callService(agent, WebServiceCalls.httpRequestor("urn:quotes", WebServiceCalls.kQuoteService,
                "getQuote"), "ABCDEFGHIJ|42 http://ws-host:9090/WSAP1/getQuote", null);
        String[] handOff = WebServiceCalls.handOff(agent, "no session here");
        assertTrue(handOff[2].contains("namespace=urn:quotes"), handOff[2]);
        assertFalse(handOff[2].contains("SessionID"), handOff[2]);
        // Without a session, the backend metric ends at the URL path, with no WSAP1|getQuote
        // segments.
        assertEquals(1, metric(agent, "Backends|WebServices|ws-host-9090/WSAP1/getQuote" + kRpi), agent.report());
    }

    @Test
    void emsSendNamesItsServerAndQueueAndAReceiveItsQueue() throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006-webservices.pbd");
        // send returns the blame stack's current component during the producer's send, which is
        // the queue's backend name.
        assertEquals("Backends|EMS|Queue|orders", WebServiceCalls.send(agent, "tcp://ems-host:7222", "orders"));
        WebServiceCalls.receive(agent, "orders");
        String report = agent.report();
        assertEquals(1, metric(agent, "Backends|TIBCO EMS Server at ems-host on port 7222" + kRpi), report);
        assertEquals(0, metric(agent, "Backends|EMS|Queue|orders" + kRpi), report);
        assertEquals(Arrays.asList("TIBCO EMS Server at ems-host on port 7222"),
                parameters(agent, "com.tibco.tibjms.TibjmsxSessionImp.send", "messageserver"), report);
        // A received message is counted under the Frontends JMS path of its queue.
        assertEquals(1, metric(agent, "Frontends|JMS|Queue|orders" + kRpi), report);
    }
}
