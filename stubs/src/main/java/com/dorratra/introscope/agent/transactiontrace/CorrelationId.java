/*
 * Plain stand-in of the APM agent's API (not the agent's code): the correlation id that an outgoing call
 * carries. It is the thread's transaction id and the number of outgoing calls now open on the thread;
 * each outgoing id opens one, decrementCorrelationCount closes it. The constructor given an id adopts
 * an incoming call's id as the thread's correlation id.
 */
package com.dorratra.introscope.agent.transactiontrace;

import standin.ThreadState;

public class CorrelationId {

    public CorrelationId() {
    }

    public CorrelationId(String incomingId) {
        this(incomingId, true);
    }

    public CorrelationId(String incomingId, boolean incoming) {
        if (incomingId != null) {
            ThreadState.get().setCorrelationId(incomingId);
        }
    }

    public String getOutgoingCorrelationIdStrippedForHeader() {
        ThreadState state = ThreadState.get();
        return state.getTransactionId() + ":" + state.openOutgoingCall();
    }

    /** The id of the outgoing call opened last, without opening another. */
    public String getCurrentOutgoingCorrelationIdStrippedForHeader() {
        ThreadState state = ThreadState.get();
        return state.getTransactionId() + ":" + state.getOpenOutgoingCalls();
    }

    public void decrementCorrelationCount() {
        ThreadState.get().closeOutgoingCall();
    }
}
