/*
 * Runs the same mix of services under each directive set and compares the resulting metrics and
 * error snapshots. runServices runs, inside one front end, a flow and a Java service that succeed,
 * a flow service that throws, and an ACL check that denies.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Flow and Java service metrics and errors, through webmethods.pbd (hc2) and webmethods-classic.pbd. */
class ServiceMetricsTest {

    /**
     * This is the snapshot text expected for the denied ACL check: the component name followed by
     * the fixed message.
     */
    static final String kDenied = "WebMethods|Access Control: An AccessException Occured in WebMethods::Access Denied";

    static StandInAgent runServices(String directives) throws Throwable {
        final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            WebMethodsStart.service(agent, "Flow", "orders:submit", () -> null);
            WebMethodsStart.service(agent, "Java", "orders.util:price", () -> null);
            // The exception is caught here, so the front end's body goes on and the ACL check
            // still runs.
            assertThrows(IllegalStateException.class, () -> WebMethodsStart.service(agent, "Flow", "orders:pay",
                    () -> { throw new IllegalStateException("order rejected"); }));
            // An answer of false is a denial. It must count one Access Control error and no
            // response.
            WebMethodsStart.aclCheck(agent, "guest", "orders:cancel", false);
            return null;
        });
        return agent;
    }

    @Test
    void servicesGetBlameMetricsAndErrorsWithTheHc2BlameStack() throws Throwable {
        StandInAgent agent = runServices("webmethods.pbd");
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Flow Services|orders|submit:Responses Per Interval"));
        // The response time metric must be registered as an average, not a counter.
        assertEquals(DataAccumulatorFactory.kAverage, metrics.getKind("WebMethods|Flow Services|orders|submit:Average Response Time (ms)"));
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Java Services|orders.util|price:Responses Per Interval"));
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Flow Services|orders|pay:Errors Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Access Control:Errors Per Interval"), agent.report());
        assertNull(metrics.getValue("WebMethods|Access Control:Responses Per Interval"), agent.report());
        // With webmethods.pbd there must be exactly two snapshots in this order: the failed
        // service with its message, then the denial.
        assertEquals("[WebMethods|Flow Services|orders|pay: order rejected, " + kDenied + "]",
                agent.getErrorSnapshots().toString());
    }

    @Test
    void servicesGetBlameMetricsAndErrorsWithTheClassicBlameStack() throws Throwable {
        StandInAgent agent = runServices("webmethods-classic.pbd");
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Flow Services|orders|submit:Responses Per Interval"));
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Java Services|orders.util|price:Responses Per Interval"));
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Flow Services|orders|pay:Errors Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Access Control:Errors Per Interval"), agent.report());
        // The classic set also counts an error on the Default front end.
        assertEquals(Long.valueOf(1), metrics.getValue("Frontends|Apps|IS|URLs|Default:Errors Per Interval"), agent.report());
        // Only the denial's snapshot text is required here; any other snapshots are not checked.
        assertTrue(agent.getErrorSnapshots().contains(kDenied), agent.report());
    }
}
