/* Plain stand-in of the APM agent's API (not the agent's code): how a repository gathers counts. */
package com.dorratra.introscope.agent.trace.hc2;

public class CountMetricGathererWrapper {

    private final boolean fSynchronized;

    private CountMetricGathererWrapper(boolean synchronizedGathering) {
        fSynchronized = synchronizedGathering;
    }

    public static CountMetricGathererWrapper getFactory(boolean synchronizedGathering) {
        return new CountMetricGathererWrapper(synchronizedGathering);
    }
}
