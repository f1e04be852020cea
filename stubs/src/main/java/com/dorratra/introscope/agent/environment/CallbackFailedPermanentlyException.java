/* Plain stand-in of the APM agent's API (not the agent's code): the callback will never answer. */
package com.dorratra.introscope.agent.environment;

public class CallbackFailedPermanentlyException extends Exception {

    public CallbackFailedPermanentlyException(String message) {
        super(message);
    }
}
