/* Plain stand-in of the APM agent's API (not its code): a call's place in a cross-process transaction. */
package com.dorratra.introscope.spec.server.transactiontrace;

public class SequenceId {

    private final String fId;

    public SequenceId(String id) {
        fId = id;
    }

    public String getSequenceId() {
        return fId;
    }

    /** The id that the next call out of this one carries: one level below this id. */
    public String getSequenceIdOutgoingFormat() {
        return fId + ".1";
    }
}
