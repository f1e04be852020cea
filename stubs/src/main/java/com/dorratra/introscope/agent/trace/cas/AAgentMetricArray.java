/* Plain stand-in of the APM agent's API (not the agent's code): metrics reported together. */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

public class AAgentMetricArray {

    private final AgentMetric[] fMetrics;

    public AAgentMetricArray(AgentMetric[] metrics) {
        fMetrics = metrics.clone();
    }

    public AgentMetric[] getMetrics() {
        return fMetrics.clone();
    }

    public static AAgentMetricArray getInstance(AgentMetric metric) {
        return new AAgentMetricArray(new AgentMetric[] {metric});
    }
}
