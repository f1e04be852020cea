/*
 * Plain stand-in of the APM agent's API (not the agent's code): the thread's correlation id as text,
 * to hand to another thread of the same process, and taken over from such a text.
 */
package com.dorratra.introscope.agent.transactiontrace;

import standin.ThreadState;

public class ThreadCorrelationId {

    private final SharedCrossProcessData fData;

    public ThreadCorrelationId() {
        fData = ThreadState.get().getCrossProcessData();
    }

    public ThreadCorrelationId(String outgoing) {
        fData = ThreadState.get().getCrossProcessData();
        fData.setCorrelationID(outgoing);
    }

    public String getOutgoingStringFromInstance() {
        return fData.getCorrelationID();
    }
}
