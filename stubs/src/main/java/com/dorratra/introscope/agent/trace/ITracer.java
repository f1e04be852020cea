/* Plain stand-in of the APM agent's API (not the agent's code): runs before and after a monitored call. */
package com.dorratra.introscope.agent.trace;

public interface ITracer {

    void ITracer_startTrace(int index, InvocationData data);

    void ITracer_finishTrace(int index, InvocationData data);
}
