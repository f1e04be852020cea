/* Plain stand-in of the APM agent's API (not the agent's code): thrown when no agent has started. */
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception {

    public AgentNotAvailableException() {
        this("No agent has started");
    }

    public AgentNotAvailableException(String message) {
        super(message);
    }
}
