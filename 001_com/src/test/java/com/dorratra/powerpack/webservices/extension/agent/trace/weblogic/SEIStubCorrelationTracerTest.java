/*
 * Checks the correlation header that webservices.pbd adds to outbound JAX-WS calls through
 * SEIStub.doProcess. The first test shows that calls on one thread share one CorID value and keep
 * the caller's own headers. The second shows that an argument that is not a Packet shuts the
 * tracer off for later calls, and that with the insertion switch false an empty header map is put
 * in.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.powerpack.webservices.WebServicesStart;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.transport.Headers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import standin.ThreadState;

/** The correlation header on outbound JAX-WS calls, through webservices.pbd. */
class SEIStubCorrelationTracerTest {

    static final String kHeadersKey = "javax.xml.ws.http.request.headers";

    /**
     * The packet is both the first argument and the last value handed to agent.call.
     */
    static Object doProcess(StandInAgent agent, Object packet) throws Throwable {
        return agent.call("com.sun.xml.ws.client.sei.SEIStub", "doProcess",
                "(Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;"
                + "Lcom/sun/xml/ws/client/ResponseContextReceiver;)Lcom/sun/xml/ws/api/message/Packet;",
                null, new Object[] {packet, null, null}, packet);
    }

    @Test
    void callsOnOneThreadCarryTheSameCorrelationId() throws Throwable {
        Packet[] packets = WebServicesStart.jaxws(StandInAgent.start(new Properties(), "webservices.pbd"));

        Map<?, ?> first = (Map<?, ?>) packets[0].invocationProperties.get(kHeadersKey);
        Map<?, ?> second = (Map<?, ?>) packets[1].invocationProperties.get(kHeadersKey);
        assertTrue(first instanceof Headers, String.valueOf(first));
        // Headers maps each name to a list of values, so CorID has a one-element list.
        List<?> corId = (List<?>) first.get("CorID");
        assertEquals(1, corId.size());
        // The id begins with the current thread's transaction id and a colon.
        assertTrue(corId.get(0).toString().startsWith(ThreadState.get().getTransactionId() + ":"), corId.toString());
        assertEquals(corId, second.get("CorID"));
        assertEquals(Collections.singletonList("text/xml"), second.get("Accept"));
    }

    @Test
    void badParameterShutsTheTracerOffAndTheSwitchTurnsInsertionOff() throws Throwable {
        StandInAgent agent = StandInAgent.start(new Properties(), "webservices.pbd");
        // A String in place of a Packet makes the tracer log an error and shut itself off.
        doProcess(agent, "not a packet");
        Packet later = new Packet();
        doProcess(agent, later);
        // The tracer has been shut off, so a later valid packet gets no header map at all.
        assertTrue(later.invocationProperties.isEmpty(), later.invocationProperties.toString());
        assertTrue(agent.getLog().get(0).startsWith("[ERROR] [Agent] SEIStubCorrelationTracer.ITracer_startTrace(). The tracer will be shut-off."),
                agent.report());

        Properties off = new Properties();
        off.setProperty("com.dorratra.introscope.agent.httpheaderinsertion.enabled", "false");
        Packet packet = new Packet();
        doProcess(StandInAgent.start(off, "webservices.pbd"), packet);
        // With insertion off, the headers key still receives a map, but that map is empty and
        // holds no CorID.
        assertEquals(Collections.emptyMap(), packet.invocationProperties.get(kHeadersKey));
    }
}
