/*
 * Plain stand-in of the APM agent's API (not the agent's code): the correlation of the thread's
 * transaction as text, to hand to another thread of the same process (the id it came in with, else the
 * thread's transaction id), and taken over from such a text.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.blame.ComponentTracer;

import standin.ThreadState;

public class ThreadCorrelationId {

    public ThreadCorrelationId() {
    }

    public ThreadCorrelationId(String outgoing) {
        ComponentTracer.staticGetCrossProcessDataCache().setCorrelationID(outgoing);
    }

    public String getOutgoingStringFromInstance() {
        String id = ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID();
        return id != null ? id : ThreadState.get().getTransactionId();
    }
}
