/* Plain stand-in of the APM agent's API (not the agent's code): a finished transaction trace. */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

public class TransactionComponentData {

    private final String fDescription;
    private final Map<String, Object> fParameters;

    public TransactionComponentData(String description, Map<String, Object> parameters) {
        fDescription = description;
        fParameters = parameters;
    }

    public String getDescription() {
        return fDescription;
    }

    /** The trace's parameters, which listeners may change before the trace is kept. */
    public Map getParameters() {
        return fParameters;
    }

    public String toString() {
        return fDescription + " " + fParameters;
    }
}
