/* Plain stand-in of the APM agent's API (not its code): a metric the manager asks about. */
package com.dorratra.introscope.spec.metric;

public class AgentMetric {
}
