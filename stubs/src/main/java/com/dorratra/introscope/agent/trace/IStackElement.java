/* Plain stand-in of the APM agent's API (not its code): an element of the thread's call stack. */
package com.dorratra.introscope.agent.trace;

public interface IStackElement {

    Object getParent();
}
