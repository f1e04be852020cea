/* Plain stand-in of the APM agent's API (not the agent's code): holds the metrics a tracer shares across calls. */
package com.dorratra.introscope.agent.trace.cas;

public interface ISharedMetricHolder {
}
