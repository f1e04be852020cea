/* Plain stand-in of the APM agent's API (not the agent's code): an integer metric that holds its current value. */
package com.dorratra.introscope.agent.stat;

public interface IIntegerFluctuatingCounterDataAccumulator extends IDataAccumulator {

    void IIntegerCounterDataAccumulator_setValue(int value);

    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_decrement();
}
