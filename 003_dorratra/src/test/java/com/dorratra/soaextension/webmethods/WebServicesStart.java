package com.dorratra.soaextension.webmethods;

import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.HTTPSOAPHandler;
import com.wm.app.b2b.server.HTTPWebServicesHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.WebServicesProcessImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import standin.StandInAgent;
import webmethods.client.HttpContext;
import webmethods.data.Values;
import webmethods.http.HttpState;
import webmethods.soap.Soap65Message;
import webmethods.soap.SoapRequestData;
import webmethods.ws.ConnectorService;
import webmethods.ws.WebServiceDescriptor;

/**
 * The start of 003's web-service and correlation jobs: the stand-in agent loads webmethods.pbd (or the
 * file given with -Dpbd) and runs, for each job given as argument (provider, consumer, http, outbound,
 * soap, map), calls of IS 6.5, 7 and 8 through it, then prints what it recorded. The web service is
 * orders.ws:OrderService (namespace urn:orders), whose operations submitOrder and cancelOrder have the
 * SOAP actions urn:orders/submitOrder and urn:orders/cancelOrder; a cancelled order answers a SOAP fault.
 * The argument CorID=id names the incoming correlation ids (id:1, id:2, ...; default T9); system properties
 * go into the agent's profile as in WebMethodsStart.
 */
public class WebServicesStart {

    static final String kService = "orders.ws:OrderService";
    static final WebServiceDescriptor kDescriptor = new WebServiceDescriptor("urn:orders", "urn:orders/submitOrder",
            "submitOrder", "urn:orders/cancelOrder", "cancelOrder");
    static final String kFault = "Order already shipped";
    static final String kPipeline = "(Lcom/wm/data/IData;)Lcom/wm/data/IData;";

    static {
        Namespace.putWebServiceDescriptor(NSName.create(kService), kDescriptor);
    }

    /** The agent on the directives, with the application map on for services (intermediate nodes). */
    static StandInAgent start(String... directives) throws Exception {
        Properties profile = WebMethodsStart.profile();
        profile.setProperty("introscope.agent.appmap.enabled", "true");
        profile.setProperty("introscope.agent.appmap.intermediateNodes.enabled", "true");
        return StandInAgent.start(profile, directives);
    }

    /** A SOAP 1.1 envelope whose body holds the operation's element, or a fault with the text, or nothing. */
    static String envelope(String operation, String fault) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>"
                + (fault != null ? "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + fault
                + "</faultstring></soapenv:Fault>" : operation == null ? "" : "<ns:" + operation + " xmlns:ns=\"urn:orders\"/>")
                + "</soapenv:Body></soapenv:Envelope>";
    }

    static SOAPMessage message(String operation, String fault) throws Exception {
        return MessageFactory.newInstance().createMessage(null,
                new ByteArrayInputStream(envelope(operation, fault).getBytes(StandardCharsets.UTF_8)));
    }

    static String text(SOAPMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString("UTF-8");
    }

    static IData pipeline(Object... keysAndValues) {
        IData data = IDataFactory.create();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            ValuesEmulator.put(data, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    static Values values(Object soapRequestData) {
        Values values = new Values();
        ValuesEmulator.put(values, "soapRequestData", soapRequestData);
        return values;
    }

    // ---- provider side ----

    /** IS 7: a request for the operation (the SOAP action's) through the handler; the body runs in it. */
    static Object provider7(StandInAgent agent, String operation, SOAPMessage request, StandInAgent.Body body)
            throws Throwable {
        return agent.invoke("com.wm.app.b2b.server.HTTPWebServicesHandler", "_process", "()V", new HTTPWebServicesHandler(),
                new Object[] {values(new SoapRequestData(request)), null, "urn:orders/" + operation, null, null, null,
                    kDescriptor, null, Boolean.TRUE}, body);
    }

    /** IS 7: the response to a request for the operation sent. */
    static Object respond7(StandInAgent agent, String operation, SOAPMessage response) throws Throwable {
        return agent.call("webmethods.ws.Provider", "sendResponse", "()V", null, new Object[] {null, null, null,
            kDescriptor, null, null, "urn:orders/" + operation, null, null, null, response}, null);
    }

    /** IS 7, named from the SOAP body: the body may throw. */
    static Object soapProvider(StandInAgent agent, SOAPMessage request, StandInAgent.Body body) throws Throwable {
        return agent.invoke("webmethods.ws.SoapProvider", "process", kPipeline, null,
                new Object[] {pipeline("soapRequestData", new SoapRequestData(request))}, body);
    }

    /** IS 8: the processing object holds the descriptor, the SOAP action and the response. */
    static void provider8(StandInAgent agent, String operation, SOAPMessage request, SOAPMessage response)
            throws Throwable {
        provider8(agent, operation, request, response, () -> null);
    }

    /** IS 8, the body running in the request. */
    static Object provider8(StandInAgent agent, String operation, SOAPMessage request, SOAPMessage response,
            StandInAgent.Body body) throws Throwable {
        return agent.invoke("com.wm.app.b2b.server.WebServicesProcessImpl", "process", "()V",
                new WebServicesProcessImpl(kDescriptor, "urn:orders/" + operation, null, response),
                new Object[] {values(new SoapRequestData(request)), Boolean.TRUE}, body);
    }

    /** IS 6.5: the request's XML in the pipeline. */
    static Object provider65(StandInAgent agent, String request, StandInAgent.Body body) throws Throwable {
        return agent.invoke("webmethods.soap65.Provider", "process", kPipeline, null,
                new Object[] {pipeline("soapRequestData", new Soap65Message(request))}, body);
    }

    // ---- consumer side ----

    /** IS 7: the connector call of the operation; its request is made (and marked outbound), the response received. */
    static IData consumer7(final StandInAgent agent, String operation, final SOAPMessage response) throws Throwable {
        final IData pipeline = pipeline("wsdOperationName", operation, "wsdName", kService);
        final String name = operation;
        agent.invoke("webmethods.ws.Consumer", "invoke", kPipeline, null, new Object[] {pipeline}, () -> {
            ValuesEmulator.put(pipeline, "soapRequest", agent.invoke("webmethods.ws.Consumer", "createRequest",
                    kPipeline, null, new Object[] {ValuesEmulator.get(pipeline, "request")}, () -> message(name, null)));
            ValuesEmulator.put(pipeline, "soapResponseData", response);
            return pipeline;
        });
        return pipeline;
    }

    /** IS 8: the connector service generated from the descriptor calls the operation. */
    static void consumer8(StandInAgent agent, String operation, final SOAPMessage response) throws Throwable {
        final IData pipeline = pipeline("wsdOperationName", operation);
        InvokeState.getCurrentState().getCallStack().add(new ConnectorService("orders.ws.OrderService_:" + operation, kService));
        InvokeState.getCurrentState().getCallStack().add(NSName.create("pub.client:soapClient"));
        try {
            agent.invoke("webmethods.ws.Consumer80", "invoke", kPipeline, null, new Object[] {pipeline}, () -> {
                ValuesEmulator.put(pipeline, "soapResponseData", response);
                return pipeline;
            });
        } finally {
            InvokeState.getCurrentState().getCallStack().clear();
        }
    }

    /** IS 6.5: pub.client:soapHTTP calls the operation; the request goes out in soapData. */
    static IData consumer65(StandInAgent agent, String operation, final String response) throws Throwable {
        final IData pipeline = pipeline("method", pipeline("namespaceName", "urn:orders", "localName", operation),
                "soapData", new Soap65Message(envelope(operation, null)));
        agent.invoke("webmethods.service.Client", "invoke", kPipeline, NSName.create("pub.client:soapHTTP"),
                new Object[] {pipeline}, () -> ValuesEmulator.put(pipeline, "soapResponseData", new Soap65Message(response)));
        return pipeline;
    }

    /** IS 6.5: the web-service client calls the operation; its response (an answer or a fault) is in the pipeline. */
    static void soap65Consumer(StandInAgent agent, String operation, String response) throws Throwable {
        agent.call("webmethods.soap65.Consumer", "invoke", kPipeline, null, new Object[] {pipeline("method",
            pipeline("namespaceName", "urn:orders", "localName", operation), "soapResponseData",
            new Soap65Message(response))}, null);
    }

    /** A request for the operation whose SOAP header carries the correlation id. */
    static SOAPMessage request(String operation, String corId) throws Exception {
        return MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(envelope(operation, null).replace(
                "<soapenv:Header/>", "<soapenv:Header><WSCorIDSOAPHeader xmlns=\"urn:apm:correlation\" CorID=\"" + corId
                + "\"/></soapenv:Header>").getBytes(StandardCharsets.UTF_8)));
    }

    /** The n-th incoming correlation id: the argument CorID= (default T9), ":" and n. */
    static String incoming(int n) {
        return WebMethodsStart.given("CorID", "T9") + ":" + n;
    }

    // ---- HTTP ----

    /** An /invoke request of the service carrying the headers (name, value, ...); the body sees the thread. */
    static Object invokeRequest(StandInAgent agent, String service, StandInAgent.Body body, String... headers)
            throws Throwable {
        return agent.invoke("com.wm.app.b2b.server.HTTPInvokeHandler", "_process", "()V", new HTTPInvokeHandler(),
                new Object[] {new HttpState("invoke/" + service.replace(':', '/'), "is1", 5555, headers), null,
                    NSName.create(service)}, body);
    }

    static Object soapRequest(StandInAgent agent, StandInAgent.Body body, String... headers) throws Throwable {
        return agent.invoke("com.wm.app.b2b.server.HTTPSOAPHandler", "_process", "()V", new HTTPSOAPHandler(),
                new Object[] {null, new HttpState("soap/rpc", "is1", 5555, headers)}, body);
    }

    static Object httpRequest(StandInAgent agent, String url, StandInAgent.Body body, String... headers) throws Throwable {
        return agent.invoke("webmethods.http.Handler", "_process", "()V", null,
                new Object[] {new HttpState(url, "is1", 5555, headers)}, body);
    }

    /** The correlation id the thread's transaction came in with. */
    static String incomingId(StandInAgent agent) {
        return agent.IAgent_getComponentTracer().getCrossProcessDataCache().getCorrelationID();
    }

    /** The id an outgoing call of the thread's transaction carries now. */
    static String currentId() {
        return new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
    }

    /** An HTTP connection to the URL as the JDK makes it; nothing is sent. */
    static URLConnection connection(URL url) throws Exception {
        return new URL(null, url.toString(), new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    public void connect() {
                    }

                    public void disconnect() {
                    }

                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        }).openConnection();
    }

    static HttpContext outgoingContext(StandInAgent agent, String url) throws Throwable {
        HttpContext context = new HttpContext(url);
        agent.call("webmethods.client.HttpContext", "init", "()V", context, new Object[0], null);
        return context;
    }

    static URLConnection openConnection(StandInAgent agent, final URL url) throws Throwable {
        return (URLConnection) agent.invoke("webmethods.client.HttpClient", "openConnection",
                "(Ljava/net/URL;)Ljava/net/URLConnection;", null, new Object[] {url}, () -> connection(url));
    }

    static IData outgoing65(StandInAgent agent, Object... headers) throws Throwable {
        IData pipeline = pipeline("url", "http://partner:5555/invoke/partner/receive");
        if (headers.length > 0) {
            ValuesEmulator.put(pipeline, "headers", pipeline(headers));
        }
        agent.call("webmethods.client.Http65", "invoke", kPipeline, null, new Object[] {pipeline}, null);
        return pipeline;
    }

    // ---- the jobs ----

    static void provider(final StandInAgent agent) throws Throwable {
        provider7(agent, "submitOrder", message("submitOrder", null),
                () -> respond7(agent, "submitOrder", message("submitOrder", null)));
        provider7(agent, "cancelOrder", message("cancelOrder", null), () -> respond7(agent, "cancelOrder", message(null, kFault)));
        provider8(agent, "submitOrder", message("submitOrder", null), message(null, kFault));
        provider65(agent, envelope("submitOrder", null), () -> null);
        try {
            soapProvider(agent, message("cancelOrder", null), () -> {
                throw new javax.xml.soap.SOAPException("Order unknown");
            });
        } catch (javax.xml.soap.SOAPException expected) {
            // the fault the provider answers, reported by the agent
        }
    }

    static void consumer(StandInAgent agent) throws Throwable {
        consumer7(agent, "submitOrder", message("submitOrder", null));
        consumer7(agent, "cancelOrder", message(null, kFault));
        consumer8(agent, "cancelOrder", message(null, kFault));
        consumer65(agent, "cancelOrder", envelope(null, kFault));
        soap65Consumer(agent, "submitOrder", envelope("submitOrder", null));
        soap65Consumer(agent, "cancelOrder", envelope(null, kFault));
    }

    static void http(final StandInAgent agent) throws Throwable {
        invokeRequest(agent, "orders:submit", () -> {
            System.out.println("/invoke orders:submit with CorID " + incoming(1) + ": the thread's id is "
                    + incomingId(agent));
            return null;
        }, "CorID", incoming(1));
        soapRequest(agent, () -> {
            System.out.println("SOAP over HTTP with CorID " + incoming(2) + ": the thread's id is " + incomingId(agent));
            return null;
        }, "CorID", incoming(2));
        httpRequest(agent, "rest/orders/status", () -> {
            System.out.println("/rest/orders/status with CorID " + incoming(3) + ": the thread's id is "
                    + incomingId(agent));
            return null;
        }, "CorID", incoming(3));
    }

    static void outbound(final StandInAgent agent) throws Throwable {
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            System.out.println("Current id " + currentId() + "; outgoing request "
                    + outgoingContext(agent, "http://partner:5555/invoke/partner/receive"));
            System.out.println("Connection CorID: " + openConnection(agent,
                    new URL("http://partner:5555/invoke/partner/receive")).getRequestProperty("CorID"));
            System.out.println("IS 6.5 pipeline: " + outgoing65(agent));
            System.out.println("IS 6.5 pipeline with headers: " + outgoing65(agent, "Accept", "text/xml"));
            return null;
        });
    }

    static void soap(final StandInAgent agent) throws Throwable {
        final SOAPMessage[] sent = new SOAPMessage[1];
        final String[] sent65 = new String[1];
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            sent[0] = (SOAPMessage) ValuesEmulator.get(consumer7(agent, "submitOrder", message("submitOrder", null)),
                    "soapRequest");
            sent65[0] = ValuesEmulator.get(consumer65(agent, "submitOrder", envelope("submitOrder", null)), "soapData")
                    .toString();
            return null;
        });
        System.out.println("IS 7 request sent: " + text(sent[0]));
        System.out.println("IS 6.5 request sent: " + sent65[0]);
        provider7(agent, "submitOrder", sent[0], () -> {
            System.out.println("IS 7 request received: the thread's id is " + incomingId(agent));
            return null;
        });
        provider65(agent, sent65[0], () -> {
            System.out.println("IS 6.5 request received: the thread's id is " + incomingId(agent));
            return null;
        });
        provider8(agent, "submitOrder", request("submitOrder", incoming(4)), message("submitOrder", null), () -> {
            System.out.println("IS 8 request with CorID " + incoming(4) + ": the thread's id is " + incomingId(agent));
            return null;
        });
        soapRequest(agent, () -> {
            agent.call("webmethods.ws.RpcHandler", "get", "()V", null, new Object[] {null, "soapRequestData"},
                    new SoapRequestData(request("submitOrder", incoming(5))));
            System.out.println("RPC request with CorID " + incoming(5) + ": the thread's id is " + incomingId(agent));
            return null;
        });
    }

    /**
     * Calls run by a message listener (whose application, from 004's appmap.pbd, owns them): an
     * interesting and an excluded service, a SOAP request with an operation and one with an empty body,
     * and the client services pub.client:soapHTTP and pub.client:http.
     */
    static void map(final StandInAgent agent) throws Throwable {
        agent.invoke("javax.jms.MessageListener", "onMessage", "(Ljavax/jms/Message;)V", null, new Object[] {null}, () -> {
            WebMethodsStart.service(agent, "Flow", "orders:submit", () -> null);
            WebMethodsStart.service(agent, "Flow", "pub.flow:debugLog", () -> null);
            soapProvider(agent, message("submitOrder", null), () -> null);
            soapProvider(agent, message(null, null), () -> null);
            consumer65(agent, "submitOrder", envelope("submitOrder", null));
            agent.call("webmethods.service.Client", "invoke", kPipeline, NSName.create("pub.client:http"),
                    new Object[] {pipeline()}, null);
            return null;
        });
        agent.tick(1000);
    }

    public static void main(String[] args) throws Throwable {
        WebMethodsStart.keep(args);
        StandInAgent agent = start(System.getProperty("pbd", "webmethods.pbd"), "appmap.pbd");
        for (String job : args) {
            if (!job.contains("=")) {
                WebServicesStart.class.getDeclaredMethod(job, StandInAgent.class).invoke(null, agent);
            }
        }
        System.out.print(agent.report());
    }
}
