/*
 * Checks that the service tracers skip a service the filter excludes. Services that are not
 * excluded still get response metrics. Each of three flow services runs once with an empty body.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The service filter, as the service tracers consult it, with the wmExtension.config shipped with 003. */
class ServiceFilterTest {

    @Test
    void anExcludedServiceGetsNoMetricsButTheIncludeListWinsOverThePatterns() throws Throwable {
        StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), "webmethods.pbd");
        // pub.flow:debugLog must get no metrics, while wm.tn:receive must still be counted.
        for (String service : new String[] {"orders:submit", "pub.flow:debugLog", "wm.tn:receive"}) {
            WebMethodsStart.service(agent, "Flow", service, () -> null);
        }
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        // The colon in the service name splits folder and service into separate path segments, so
        // orders:submit becomes orders|submit.
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Flow Services|orders|submit:Responses Per Interval"));
        assertNull(metrics.getValue("WebMethods|Flow Services|pub.flow|debugLog:Responses Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Flow Services|wm.tn|receive:Responses Per Interval"));
    }
}
