/*
 * Plain stand-in of the APM agent's API (not the agent's code): the correlation id that an outgoing call
 * carries. It is the thread's transaction id and the number of outgoing calls now open on the thread;
 * each outgoing id opens one, decrementCorrelationCount closes it.
 */
package com.dorratra.introscope.agent.transactiontrace;

import standin.ThreadState;

public class CorrelationId {

    public String getOutgoingCorrelationIdStrippedForHeader() {
        ThreadState state = ThreadState.get();
        return state.getTransactionId() + ":" + state.openOutgoingCall();
    }

    public void decrementCorrelationCount() {
        ThreadState.get().closeOutgoingCall();
    }
}
