/* Plain stand-in of the APM agent's API (not the agent's code): a metric a tracer reports every interval. */
package com.dorratra.introscope.spec.metric;

public class ESEAttribute {
}
