/*
 * Plain stand-in of the APM agent's API (not the agent's code): the correlation id that an outgoing call
 * carries. It is the thread's transaction id and the number of outgoing calls now open on the thread;
 * each outgoing id opens one, decrementCorrelationCount closes it. The constructor given an id adopts
 * an incoming call's id as the correlation id of the thread's transaction (its cross-process data).
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.blame.ComponentTracer;

import standin.ThreadState;

public class CorrelationId {

    public CorrelationId() {
    }

    public CorrelationId(String incomingId) {
        this(incomingId, true);
    }

    public CorrelationId(String incomingId, boolean incoming) {
        if (incomingId != null) {
            ComponentTracer.staticGetCrossProcessDataCache().setCorrelationID(incomingId);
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

    /** Closes one outgoing call; returns how many stay open. */
    public int decrementCorrelationCount() {
        return ThreadState.get().closeOutgoingCall();
    }
}
