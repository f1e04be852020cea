/* Plain stand-in of the APM agent's API (not the agent's code): the thread's stack of monitored calls. */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.IStackElement;

import standin.ThreadState;

public class VirtualStack {

    /** The innermost monitored call in progress, or null. */
    public static IStackElement peek() {
        return ThreadState.get().peekCall();
    }
}
