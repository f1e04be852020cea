/* Plain stand-in of the APM agent's API (not the agent's code): a count over the interval. */
package com.dorratra.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator extends IDataAccumulator {

    void ILongIntervalCounterDataAccumulator_addSingleIncident();
}
