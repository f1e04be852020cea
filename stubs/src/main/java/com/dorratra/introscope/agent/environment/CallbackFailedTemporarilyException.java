/* Plain stand-in of the APM agent's API (not the agent's code): the callback cannot answer yet. */
package com.dorratra.introscope.agent.environment;

public class CallbackFailedTemporarilyException extends Exception {

    public CallbackFailedTemporarilyException(String message) {
        super(message);
    }
}
