/* Plain stand-in of the APM agent's API (not the agent's code): a metric asked for with another kind. */
package com.dorratra.introscope.spec.metric;

public class ConflictingTypesException extends ESEException {

    public ConflictingTypesException(String message) {
        super(message);
    }
}
