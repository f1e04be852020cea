/* Plain stand-in of the APM agent's API (not the agent's code): a text value. */
package com.dorratra.introscope.agent.stat;

public interface IStringEveryEventDataAccumulator extends IDataAccumulator {

    void IStringEveryEventDataAccumulator_addString(String value);
}
