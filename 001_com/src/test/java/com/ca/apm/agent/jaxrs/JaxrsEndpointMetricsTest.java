/*
 * Checks that JAX-RS resource calls traced through webservices.pbd give metrics and trace
 * parameters named by the resource path and the Java method, and that path building and name
 * formatting cope with both annotation text forms, with colons and with a value that is not a
 * String. The first test drives OrdersResource through WebServicesStart.jaxrs and reads counters
 * and trace components. The second calls JaxrsTracer.buildPathAndMethod and
 * JaxrsNameFormatter.INameFormatter_format directly and then reads the agent's log.
 */
package com.ca.apm.agent.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WebServicesStart;
import com.dorratra.util.properties.AttributeListing;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.Path;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** JAX-RS endpoint metrics through webservices.pbd, as the agent joins JaxrsTracer and JaxrsNameFormatter. */
class JaxrsEndpointMetricsTest {

    /**
     * The real annotation of this class is compared below with the hand-built Java 8 text of the
     * same regex template, so both forms must give the same path.
     */
    @Path("/b\u00fccher/{id: \\d+}")
    static class RegexPath {
    }

    @Test
    void resourceCallsAreNamedByPathAndJavaMethod() throws Throwable {
        // Each test starts its own agent, so the counters start empty and the log holds only this
        // test's entries.
        StandInAgent agent = StandInAgent.start(new Properties(), "webservices.pbd");
        WebServicesStart.jaxrs(agent);

        // The class path /orders joined with get's /{id} gives /orders/{id}. Create has no @Path
        // of its own, so the class path stands alone. The Java method name, not the HTTP verb,
        // ends the name, and agent.report() is the failure message.
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("WebServices|JAX-RS|/orders/{id}|get:Responses Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("WebServices|JAX-RS|/orders|create:Responses Per Interval"));
        // Trace components come in call order: index 0 is get and index 1 is create, and the HTTP
        // method comes from @GET or @POST.
        Map<?, ?> get = agent.getTraceComponents().get(0).getParameters();
        assertEquals("/orders/{id}", get.get(JaxrsTracer.NAMESPACE_PARAM_KEY));
        assertEquals("get", get.get(JaxrsTracer.OPERATIONNAME_PARAM_KEY));
        assertEquals("GET", get.get(JaxrsTracer.HTTPMETHOD_PARAM_KEY));
        assertEquals("POST", agent.getTraceComponents().get(1).getParameters().get(JaxrsTracer.HTTPMETHOD_PARAM_KEY));
    }

    /** Java 8 prints @Path(value=/orders), Java 9+ a string literal; colons become '%'; a value that is no String is logged. */
    @Test
    void pathFormsColonsAndFormatFailures() throws Exception {
        StandInAgent agent = StandInAgent.start(new Properties(), "webservices.pbd");
        JaxrsTracer tracer = new JaxrsTracer(agent, new AttributeListing(Collections.<String, String>emptyMap()),
                new ProbeIdentification(OrdersResource.class.getName(), "get", "(Ljava/lang/String;)Ljava/lang/String;"),
                new OrdersResource());
        // Only the toString text shows a path here; the expected "/orders" is the part after
        // value= without the closing parenthesis.
        Annotation java8Path = new Annotation() {
            public Class<? extends Annotation> annotationType() {
                return Annotation.class;
            }

            public String toString() {
                return "@javax.ws.rs.Path(value=/orders)";
            }
        };
        assertEquals("/orders", tracer.buildPathAndMethod(new StringBuilder(), new Annotation[] {java8Path}).toString());
        // A regex template: Java 8 prints it as it is, Java 9+ as a string literal (this JDK's own annotation).
        Annotation java8Regex = new Annotation() {
            public Class<? extends Annotation> annotationType() {
                return Annotation.class;
            }

            public String toString() {
                return "@javax.ws.rs.Path(value=/b\u00fccher/{id: \\d+})";
            }
        };
        assertEquals("/b\u00fccher/{id: \\d+}",
                tracer.buildPathAndMethod(new StringBuilder(), new Annotation[] {java8Regex}).toString());
        assertEquals("/b\u00fccher/{id: \\d+}",
                tracer.buildPathAndMethod(new StringBuilder(), RegexPath.class.getAnnotations()).toString());

        JaxrsNameFormatter formatter = new JaxrsNameFormatter(agent);
        InvocationData data = new InvocationData(agent, null, null, null);
        data.put("namespace", "/orders/{id:[0-9]+}");
        data.put("operationname", "get");
        // The colon in {id:[0-9]+} becomes '%', giving /orders/{id%[0-9]+}, while the '|'
        // separators of the pattern stay.
        assertEquals("X|/orders/{id%[0-9]+}|get", formatter.INameFormatter_format("X|{namespace}|{operationname}", data));
        // An Integer namespace cannot be formatted, so the pattern comes back unchanged and an
        // error is the first log entry.
        data.put("namespace", Integer.valueOf(7));
        assertEquals("X:{namespace}", formatter.INameFormatter_format("X:{namespace}", data));
        assertTrue(agent.getLog().get(0).startsWith("[ERROR] [JaxrsWebservices] Cannot format JAX_RS metric name : "), agent.report());
    }
}
