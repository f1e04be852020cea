/* Plain stand-in of the APM agent's API (not the agent's code): a bad metric request. */
package com.dorratra.introscope.spec.metric;

public class ESEException extends Exception {

    public ESEException(String message) {
        super(message);
    }
}
