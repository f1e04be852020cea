/* Plain stand-in of the APM agent's API (not the agent's code): a current value. */
package com.dorratra.introscope.agent.stat;

public interface IIntegerCounterDataAccumulator extends IDataAccumulator {

    void IIntegerCounterDataAccumulator_setValue(int value);
}
