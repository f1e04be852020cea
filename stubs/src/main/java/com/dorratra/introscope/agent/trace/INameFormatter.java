/* Plain stand-in of the APM agent's API (not the agent's code): fills a metric name template. */
package com.dorratra.introscope.agent.trace;

public interface INameFormatter {

    String INameFormatter_format(String name, InvocationData data);
}
