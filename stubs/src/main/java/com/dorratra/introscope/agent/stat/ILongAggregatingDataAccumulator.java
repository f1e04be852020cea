/* Plain stand-in of the APM agent's API (not the agent's code): an average of long samples. */
package com.dorratra.introscope.agent.stat;

public interface ILongAggregatingDataAccumulator extends IDataAccumulator {

    void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
