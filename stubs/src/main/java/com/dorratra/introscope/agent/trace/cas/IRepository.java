/*
 * Plain stand-in of the APM agent's API (not the agent's code): where a transaction element's metric
 * values go. Each update is applied, through the updater, to the metrics bound to the repository.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IRepository {

    /** How an update changes a metric: record the value, count one up or down, or set the value. */
    enum Updater { kUpdate, kIncrease, kDecrease, kSet }

    /** Applies the value (a time, a count) measured from start to end; key tells apart concurrent updaters. */
    void update(Updater updater, long value, long start, long key);
}
