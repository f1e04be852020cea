/* Plain stand-in of the APM agent's API (not the agent's code): thrown while no agent runs. */
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception {

    public AgentNotAvailableException(String message) {
        super(message);
    }
}
