/* Plain stand-in of the APM agent's API (not the agent's code): a metric name without resource or name. */
package com.dorratra.introscope.spec.metric;

public class BadlyFormedNameException extends ESEException {

    public BadlyFormedNameException(String message) {
        super(message);
    }
}
