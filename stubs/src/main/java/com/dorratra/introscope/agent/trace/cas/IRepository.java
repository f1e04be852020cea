/*
 * Plain stand-in of the APM agent's API (not the agent's code): where a component's measurements go;
 * each update reaches the metrics the repository is bound to.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IRepository {

    /** How an update changes the bound metrics: count one up or down, add a sample, or set the value. */
    enum Update { kIncrease, kDecrease, kSample, kSet }

    void update(Update how, long value, long startTime, long endTime);
}
