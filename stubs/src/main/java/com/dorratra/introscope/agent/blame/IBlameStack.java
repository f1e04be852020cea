/* Plain stand-in of the APM agent's API (not its code): a per-thread stack of the components of a transaction. */
package com.dorratra.introscope.agent.blame;

public interface IBlameStack {

    boolean IBlameStack_isEmpty();

    /** Called by the agent when the thread's transaction ends. */
    void IBlameStack_tearDown();
}
