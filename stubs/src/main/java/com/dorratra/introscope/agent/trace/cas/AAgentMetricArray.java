/* Plain stand-in of the APM agent's API (not the agent's code): metrics that one repository gathers, equal when their metrics are. */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Arrays;

public class AAgentMetricArray {

    private final AgentMetric[] fMetrics;

    public AAgentMetricArray(AgentMetric[] metrics) {
        fMetrics = metrics.clone();
    }

    public static AAgentMetricArray getInstance(AgentMetric metric) {
        return new AAgentMetricArray(new AgentMetric[] {metric});
    }

    public AgentMetric[] getMetrics() {
        return fMetrics.clone();
    }

    public boolean equals(Object other) {
        return other instanceof AAgentMetricArray && Arrays.equals(((AAgentMetricArray) other).fMetrics, fMetrics);
    }

    public int hashCode() {
        return Arrays.hashCode(fMetrics);
    }
}
