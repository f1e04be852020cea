/* Plain stand-in of the APM agent's API (not the agent's code): one metric that a tracer reports to. */
package com.dorratra.introscope.agent.stat;

public interface IDataAccumulator {

    /** True when the metric may not be reported (for example, a badly formed name). */
    boolean IDataAccumulator_isShutOff();
}
