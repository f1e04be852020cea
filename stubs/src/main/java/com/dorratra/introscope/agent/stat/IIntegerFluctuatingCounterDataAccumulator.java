/* Plain stand-in of the APM agent's API (not the agent's code): a current count. */
package com.dorratra.introscope.agent.stat;

public interface IIntegerFluctuatingCounterDataAccumulator extends IDataAccumulator {

    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_decrement();
}
