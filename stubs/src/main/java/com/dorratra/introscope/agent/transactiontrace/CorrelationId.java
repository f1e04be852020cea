/*
 * Plain stand-in of the APM agent's API (not the agent's code): the thread's correlation id. The
 * constructor with an id adopts an incoming id for the thread; the one without uses the thread's id,
 * making a new one when the thread has none.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.concurrent.atomic.AtomicLong;

import standin.ThreadState;

public class CorrelationId {

    private static final AtomicLong kNext = new AtomicLong();

    private final String fId;

    public CorrelationId() {
        String id = ThreadState.get().getCorrelationId();
        if (id == null) {
            id = "CorID-" + Thread.currentThread().getId() + "-" + kNext.incrementAndGet();
            ThreadState.get().setCorrelationId(id);
        }
        fId = id;
    }

    public CorrelationId(String id) {
        this(id, true);
    }

    public CorrelationId(String id, boolean incoming) {
        fId = id;
        if (id != null) {
            ThreadState.get().setCorrelationId(id);
        }
    }

    /** The id as an outgoing header carries it. */
    public String getOutgoingCorrelationIdStrippedForHeader() {
        return fId;
    }

    /** The thread's current id as an outgoing header carries it. */
    public String getCurrentOutgoingCorrelationIdStrippedForHeader() {
        String id = ThreadState.get().getCorrelationId();
        return id == null ? fId : id;
    }

    public String toString() {
        return fId;
    }
}
