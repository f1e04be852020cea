/*
 * Runs part 007's correlation checks once per directive set, classic and hc2, by starting an agent
 * with tibcobw006.pbd, the chosen correlation file and job.pbd, then driving the calls defined in
 * CorrelationTest. Each test starts its own agent. The checks cover three things: an id carried
 * across HTTP, JMS and SOAP and into spawned jobs; backends charged to the frontend whose job
 * called them; and monitored calls that go on when SOAP headers or job data are missing.
 */
package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.tibco.xml.soap.api.SoapMessage;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInAgent;

/**
 * Part 007's cross-process correlation and multi-thread blame through tibcobw006.pbd and
 * tibcobw007-correlation.pbd (classic) or tibcobw007-correlation-hc2.pbd (hc2), as the agent joins them,
 * with job.pbd for the job's own blame point. The calls are 006's (CorrelationTest in 006's test jar).
 */
public class CorrelationAddonTest {

    /**
     * These are passed as the middle directive file of startAgent. The CSV cases below show that
     * with kHC2 the called backend is named under the Backends| prefix, and with kClassic it is
     * named without it.
     */
    static final String kClassic = "tibcobw007-correlation.pbd";
    static final String kHC2 = "tibcobw007-correlation-hc2.pbd";

    static StandInAgent startAgent(String correlationDirectives) throws Exception {
        // tibcobw006.pbd comes first and job.pbd last, so the correlation directives given sit
        // between part 006's base directives and the job's blame point.
        return CorrelationTest.startAgent("tibcobw006.pbd", correlationDirectives, "job.pbd");
    }

    @ParameterizedTest
    @ValueSource(strings = {kClassic, kHC2})
    void aJobCarriesItsIdOverHttpJmsAndSoapAndToTheJobsItSpawns(String directives) throws Throwable {
        // A random suffix makes the id unique to this run, so any match assertCorrelated finds can
        // only come from this run's calls; the "false" argument goes to assertCorrelated
        // unchanged.
        String id = "order-" + UUID.randomUUID();
        CorrelationTest.assertCorrelated(id, "false", CorrelationTest.correlatedCalls(startAgent(directives), id));
    }

    @ParameterizedTest
    @CsvSource({kClassic + ", Tibco|JDBC Query", kHC2 + ", Backends|Tibco|JDBC Query"})
    void aBackendCalledOnTheJobCourierIsChargedToTheFrontendThatStartedTheJob(String directives, String called)
            throws Throwable {
        // Each case starts a fresh agent so the counts asserted below come only from the Billing
        // job run by calledBackends.
        StandInAgent agent = startAgent(directives);
        CorrelationTest.calledBackends(agent, "Billing");
        String frontend = "Frontends|Tibco|JMSEventSource(Billing)";
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        // Two responses of the called backend under the frontend's Called Backends path, plus one
        // error on JMSEventSource(Billing) itself, show that both the backend's calls and its
        // failure are charged to the frontend that started the job.
        assertEquals(Long.valueOf(2), metrics.getValue(frontend + "|Called Backends|" + called + ":Responses Per Interval"),
                agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue(frontend + ":Errors Per Interval"), agent.report());
        // For the backend's own error metric only its presence is checked, not a count.
        assertNotNull(metrics.getValue("Backends|Tibco|JDBC Query:Errors Per Interval"), agent.report());
    }

    /** A SOAP message without a header list, or a job whose data is gone, does not fail the monitored call. */
    @ParameterizedTest
    @ValueSource(strings = {kClassic, kHC2})
    void callsWithoutHeadersOrJobDataGoOn(String directives) throws Throwable {
        StandInAgent agent = startAgent(directives);
        // Returning null from getSoapHeaderBlocks models a message with no header list at all,
        // which differs from an empty list.
        SoapMessage noHeaders = new SoapMessage(null) {
            @Override
            public List getSoapHeaderBlocks() {
                return null;
            }
        };
        CorrelationTest.MessageContext context = new CorrelationTest.MessageContext() {
            @Override
            public SoapMessage getSoapMessage() {
                return noHeaders;
            }
        };
        // Inside the job's run the body sets job.M to null before the SOAP request, so the
        // requestor is intercepted while that job field is gone.
        CorrelationTest.Job job = CorrelationTest.dispatchCorrelated(agent, "Billing");
        assertDoesNotThrow(() -> CorrelationTest.runJob(agent, job, () -> {
            job.M = null;
            return agent.call("com.tibco.bw.soap.share.reqrep.SoapHttpRequestor", "request", "(Ljava/lang/Object;)V",
                    CorrelationTest.kEndpoint, new Object[] {context}, null);
        }), agent.report());
        // The server side then receives the same header-less message outside any job run, so both
        // the requesting and the serving paths must go on without headers.
        assertDoesNotThrow(() -> agent.call("com.tibco.bw.soap.share.SoapHttpServer", "service",
                "(Ljava/lang/Object;Ljava/lang/Object;)V", CorrelationTest.kEndpoint,
                new Object[] {new CorrelationTest.HttpRequest(), noHeaders}, null), agent.report());
    }

    @Test
    void theCalledBackendsBlameKeyPairsItWithItsFrontend() throws Throwable {
        // calledBackends returns the blame key recorded for the Refunds job; under hc2 it must
        // equal the pair of the JDBC Query backend and the Refunds frontend, in that order.
        Object key = CorrelationTest.calledBackends(startAgent(kHC2), "Refunds");
        assertEquals(ABlameComponent.getInstance("Backends|Tibco|JDBC Query", "Frontends|Tibco|JMSEventSource(Refunds)"), key);
    }
}
