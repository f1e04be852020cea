/* Plain stand-in of the APM agent's API (not the agent's code): gathers counts, reset each interval or not. */
package com.dorratra.introscope.agent.trace.hc2;

public class CountMetricGathererWrapper {

    private static final CountMetricGathererWrapper kPerInterval = new CountMetricGathererWrapper(true);
    private static final CountMetricGathererWrapper kRunning = new CountMetricGathererWrapper(false);

    private final boolean fPerInterval;

    private CountMetricGathererWrapper(boolean perInterval) {
        fPerInterval = perInterval;
    }

    public static CountMetricGathererWrapper getFactory(boolean perInterval) {
        return perInterval ? kPerInterval : kRunning;
    }
}
