/* Plain stand-in of the APM agent's API (not the agent's code): a current value that goes up and down. */
package com.dorratra.introscope.agent.stat;

public interface IIntegerFluctuatingCounterDataAccumulator extends IIntegerCounterDataAccumulator {

    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_decrement();
}
