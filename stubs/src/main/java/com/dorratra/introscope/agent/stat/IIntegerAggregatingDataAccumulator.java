/* Plain stand-in of the APM agent's API (not the agent's code): an average of int samples. */
package com.dorratra.introscope.agent.stat;

public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator {

    void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);
}
