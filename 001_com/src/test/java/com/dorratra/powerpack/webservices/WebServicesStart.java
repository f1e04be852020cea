/*
 * Runs the monitored calls of the web-services tests against an agent loaded with webservices.pbd,
 * either from main with job names as arguments or from the tests through the public static
 * methods. The jaxrs, jaxws and axis1 methods each hand named probe calls to the agent. soaFilter
 * and trace build a SOA trace filter and a three-level trace, which TraceSession.collects judges.
 * main first collects every axis1= and filter= argument and only then runs the jobs, so each job
 * sees all of its arguments whatever their order.
 */
package com.dorratra.powerpack.webservices;

import com.ca.apm.agent.jaxrs.OrdersResource;
import com.dorratra.introscope.soa.ttracefilters.common.SoaTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.transport.Headers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.server.AxisServer;

import standin.StandInAgent;
import standin.TraceSession;

/**
 * The start of part 001: the stand-in agent loads webservices.pbd, runs the jobs named as arguments
 * (jaxrs, jaxws, axis1, filter) and prints what it recorded. Arguments axis1=operation name the Axis
 * operations (each one given runs; default placeOrder and cancelOrder), filter=field,operation,value,case
 * the filters (each one given is asked about the trace; default five of equals, contains, not exists).
 */
public class WebServicesStart {

    /**
     * SEIStub.doProcess is the outbound JAX-WS call that the correlation tracer watches;
     * kDoProcess is its JVM descriptor.
     */
    static final String kSEIStub = "com.sun.xml.ws.client.sei.SEIStub";
    static final String kDoProcess = "(Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;"
            + "Lcom/sun/xml/ws/client/ResponseContextReceiver;)Lcom/sun/xml/ws/api/message/Packet;";
    /**
     * JAX-WS looks up a request's HTTP headers under this invocation property key.
     */
    static final String kHeadersKey = "javax.xml.ws.http.request.headers";

    public static void main(String[] args) throws Throwable {
        Properties profile = new Properties();
        for (String[] text : new String[][] {{"Equals", "equals"}, {"Contains", "contains"}, {"Does_Not_Exist", "does not exist"},
                {"Starts_With", "starts with"}, {"Ends_With", "ends with"}, {"Exists", "exists"},
                {"Does_Not_Equal", "does not equal"}, {"Does_Not_Contain", "does not contain"}}) {
            // Localized texts for the eight filter operators, so the status message printed for
            // each filter reads as words.
            profile.setProperty("text.Transaction_Trace_Parameter_Operator_" + text[0] + "_Text", text[1]);
        }
        profile.setProperty("text.Transaction_Trace_Parameter_Operator_Ignore_Case", "ignore case");
        StandInAgent agent = StandInAgent.start(profile, "webservices.pbd");
        List<String> operations = new ArrayList<String>();
        List<String[]> filters = new ArrayList<String[]>();
        for (String arg : args) {
            if (arg.startsWith("axis1=")) {
                operations.add(arg.substring("axis1=".length()));
            } else if (arg.startsWith("filter=")) {
                // A limit of -1 keeps trailing empty fields, so "Priority,7,abc," still gives four
                // fields, the last being an empty case flag.
                filters.add(arg.substring("filter=".length()).split(",", -1));
            }
        }
        // With no filter= argument there are five default filters. Against trace(), equals
        // myapps_seoul is collected with case ignored (flag 0) but not with case kept (flag 1),
        // since the Sender there is MyApps_Seoul.
        if (filters.isEmpty()) {
            filters = Arrays.asList(new String[][] {{"Sender", "0", "myapps_seoul", "0"}, {"Sender", "0", "myapps_seoul", "1"},
                    {"operation", "3", "Order", "1"}, {"Receiver", "7", "", "1"}, {"Priority", "7", "", "1"}});
        }
        // The arguments are walked a second time, so axis1= and filter= entries, already used,
        // fall through to the last branch and are skipped.
        for (String job : args) {
            if (job.equals("jaxrs")) {
                jaxrs(agent);
            } else if (job.equals("jaxws")) {
                // The properties are printed after the call to show what the tracer put into each
                // packet.
                for (Packet packet : jaxws(agent)) {
                    System.out.println("Packet after SEIStub.doProcess: " + packet.invocationProperties);
                }
            } else if (job.equals("axis1")) {
                axis1(agent, operations.toArray(new String[0]));
            } else if (job.equals("filter")) {
                for (String[] filter : filters) {
                    SoaTransactionTraceFilter soaFilter = soaFilter(filter);
                    System.out.println("Filter " + soaFilter.ITransactionTraceFilter_getLocalizedStatusMessage(agent.IAgent_getStringLocalizer())
                            + "-> " + (TraceSession.collects(soaFilter, trace()) ? "collected" : "not collected"));
                }
            } else if (!job.startsWith("axis1=") && !job.startsWith("filter=")) {
                // A job name that matches none of the four is reported and skipped, and the
                // remaining jobs still run.
                System.out.println("Unknown job " + job + " (jobs: jaxrs, jaxws, axis1, filter; axis1=operation, "
                        + "filter=field,operation,value,case)");
            }
        }
        System.out.print(agent.report());
    }

    /** GET /orders/42 and POST /orders on a JAX-RS resource. */
    public static void jaxrs(StandInAgent agent) throws Throwable {
        final OrdersResource resource = new OrdersResource();
        String className = OrdersResource.class.getName();
        // The probe is named by class, method and descriptor, and the lambda runs the real method
        // as the traced body.
        agent.invoke(className, "get", "(Ljava/lang/String;)Ljava/lang/String;", resource, new Object[] {"42"}, () -> resource.get("42"));
        agent.invoke(className, "create", "(Ljava/lang/String;)Ljava/lang/String;", resource, new Object[] {"book"}, () -> resource.create("book"));
    }

    /** Two outbound calls on one thread: the first packet has no headers, the second the caller's own. */
    public static Packet[] jaxws(StandInAgent agent) throws Throwable {
        Packet[] packets = {new Packet(), new Packet()};
        Headers callerHeaders = new Headers();
        callerHeaders.add("Accept", "text/xml");
        // The second packet already holds a header map, so the tracer must add to it;
        // SEIStubCorrelationTracerTest checks that Accept survives.
        packets[1].invocationProperties.put(kHeadersKey, callerHeaders);
        for (Packet packet : packets) {
            // Both calls run on the current thread and, per the tests, carry the same correlation
            // id.
            agent.call(kSEIStub, "doProcess", kDoProcess, null, new Object[] {packet, null, null}, packet);
        }
        return packets;
    }

    /**
     * The operations of the Axis service OrderService (default placeOrder and cancelOrder), then a call that
     * names no service or operation.
     */
    public static void axis1(StandInAgent agent, String... operations) throws Throwable {
        SimpleProvider provider = new SimpleProvider();
        SOAPService service = new SOAPService();
        // The service is deployed as OrderService, the name that ends up in the metric names.
        provider.deployService("OrderService", service);
        AxisServer engine = new AxisServer(provider);
        // With no operations given, the two defaults run, placeOrder and cancelOrder.
        for (String operation : operations.length > 0 ? operations : new String[] {"placeOrder", "cancelOrder"}) {
            MessageContext context = new MessageContext(engine);
            context.setTargetService("OrderService");
            OperationDesc description = new OperationDesc();
            description.setName(operation);
            // The namespace urn:shop shows up in the metric name as urn_shop.
            description.setElementQName(new QName("urn:shop", operation));
            context.setOperation(description);
            axisInvoke(agent, service, context);
        }
        // This context names no service or operation, only a request message whose body element is
        // in urn:shop:v2. Per Axis1NameFormatterTest, the metric becomes
        // urn_shop_v2|UnknownService|UnknownOperationName.
        MessageContext bare = new MessageContext(engine);
        bare.setRequestMessage(new Message("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<e:Body><s:track xmlns:s=\"urn:shop:v2\"/></e:Body></e:Envelope>"));
        axisInvoke(agent, service, bare);
    }

    static void axisInvoke(StandInAgent agent, SOAPService service, MessageContext context) throws Throwable {
        // The service is the instance the probe sees and the context its only argument; the method
        // returns void, hence the null.
        agent.call("org.apache.axis.handlers.soap.SOAPService", "invoke", "(Lorg/apache/axis/MessageContext;)V", service,
                new Object[] {context}, null);
    }

    /** A filter as the trace session creates it: field, operation, value, case flag (0 ignores case). */
    public static SoaTransactionTraceFilter soaFilter(String... fields) {
        // Fields go in order: field name, operation code, value, case flag. The tests use 0 for
        // equals, 3 contains, 5 not equal, 7 does not exist and 8 greater than.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SoaTransactionTraceFilter.kSipFieldName, fields[0]);
        parameters.put(SoaTransactionTraceFilter.kSipOperation, fields[1]);
        parameters.put(SoaTransactionTraceFilter.kSipValue, fields[2]);
        parameters.put(SoaTransactionTraceFilter.kSipCaseSensitive, fields[3]);
        return new SoaTransactionTraceFilter(parameters);
    }

    /** A small trace: a front end whose web-service call went out to a second service. */
    public static TransactionComponentData trace() {
        // Only the middle component carries Sender and operation, and only the last carries
        // Receiver. So "Receiver does not exist" is not collected and "Priority does not exist"
        // is.
        Map<String, String> call = new HashMap<String, String>();
        call.put("Sender", "MyApps_Seoul");
        call.put("operation", "placeOrder");
        return new TransactionComponentData("Frontends|Apps|Shop", Collections.emptyMap(),
                new TransactionComponentData("WebServices|Axis1|urn_shop|OrderService|placeOrder", call,
                        new TransactionComponentData("Backends|Billing", Collections.singletonMap("Receiver", "Billing"))));
    }
}
