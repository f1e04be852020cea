/* Plain stand-in of the APM agent's API (not the agent's code): gathers averages, reset each interval or not. */
package com.dorratra.introscope.agent.trace.hc2;

public class AverageMetricGathererWrapper {

    private static final AverageMetricGathererWrapper kPerInterval = new AverageMetricGathererWrapper(true);
    private static final AverageMetricGathererWrapper kRunning = new AverageMetricGathererWrapper(false);

    private final boolean fPerInterval;

    private AverageMetricGathererWrapper(boolean perInterval) {
        fPerInterval = perInterval;
    }

    public static AverageMetricGathererWrapper getFactory(boolean perInterval) {
        return perInterval ? kPerInterval : kRunning;
    }
}
