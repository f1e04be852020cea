/* Plain stand-in of the APM agent's API (not the agent's code): a metric the tracers report to. */
package com.dorratra.introscope.agent.stat;

public interface IDataAccumulator {

    boolean IDataAccumulator_isShutOff();
}
