/* Plain stand-in of the APM agent's API (not its code): hears the metric names that a tracer formats. */
package com.dorratra.introscope.agent.trace;

public interface IMetricNameFormatListener {

    void notifyFormatting(String nameParameter, String result);
}
