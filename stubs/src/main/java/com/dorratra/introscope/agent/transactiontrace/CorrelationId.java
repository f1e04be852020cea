/*
 * Plain stand-in of the APM agent's API (not the agent's code): the correlation id of the thread's
 * transaction. Made without an id it joins the thread's id (made new when the thread has none); made
 * with an id read from a header it takes that id over for the thread.
 */
package com.dorratra.introscope.agent.transactiontrace;

import standin.ThreadState;

public class CorrelationId {

    private final SharedCrossProcessData fData;

    public CorrelationId() {
        fData = ThreadState.get().getCrossProcessData();
        fData.getCorrelationID();
    }

    public CorrelationId(String incoming) {
        this(incoming, false);
    }

    public CorrelationId(String incoming, boolean strippedForHeader) {
        fData = ThreadState.get().getCrossProcessData();
        fData.setCorrelationID(incoming);
    }

    /** The id as it goes into a header of an outgoing call; the call is counted. */
    public String getOutgoingCorrelationIdStrippedForHeader() {
        fData.countOutgoingCall(1);
        return fData.getCorrelationID();
    }

    /** One outgoing call came back; returns how many are still out. */
    public int decrementCorrelationCount() {
        return fData.countOutgoingCall(-1);
    }
}
