/*
 * Plain stand-in of the APM agent's API (not the agent's code): the correlation id that an outgoing call
 * carries. It is the thread's transaction id and the number of outgoing calls now open on the thread;
 * each outgoing id opens one, decrementCorrelationCount closes it. Made with an id read from an incoming
 * call, it makes that id the one the thread's transaction came in with.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.blame.ComponentTracer;

import standin.ThreadState;

public class CorrelationId {

    public CorrelationId() {
    }

    public CorrelationId(String incoming) {
        ComponentTracer.staticGetCrossProcessDataCache().setParamIn(SharedCrossProcessData.kCorrelationIdKey, incoming);
    }

    public CorrelationId(String incoming, boolean strippedForHeader) {
        this(incoming);
    }

    public String getOutgoingCorrelationIdStrippedForHeader() {
        ThreadState state = ThreadState.get();
        return state.getTransactionId() + ":" + state.openOutgoingCall();
    }

    /** The id of the outgoing call opened last, without opening another. */
    public String getCurrentOutgoingCorrelationIdStrippedForHeader() {
        ThreadState state = ThreadState.get();
        return state.getTransactionId() + ":" + state.getOutgoingCalls();
    }

    /** Closes one outgoing call; returns how many stay open. */
    public int decrementCorrelationCount() {
        return ThreadState.get().closeOutgoingCall();
    }
}
