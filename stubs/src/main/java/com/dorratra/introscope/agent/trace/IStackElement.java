/* Plain stand-in of the APM agent's API (not the agent's code): one call on the thread's stack. */
package com.dorratra.introscope.agent.trace;

public interface IStackElement {
}
