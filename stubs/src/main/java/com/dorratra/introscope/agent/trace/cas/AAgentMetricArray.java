/* Plain stand-in of the APM agent's API (not the agent's code): metrics reported together. */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

public abstract class AAgentMetricArray {

    public abstract AgentMetric[] getMetrics();

    public static AAgentMetricArray getInstance(final AgentMetric metric) {
        return new AAgentMetricArray() {
            public AgentMetric[] getMetrics() {
                return new AgentMetric[] {metric};
            }
        };
    }
}
