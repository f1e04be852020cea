/* Plain stand-in of the APM agent's API (not the agent's code): no agent is running. */
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception {

    public AgentNotAvailableException() {
        super("No agent is running");
    }
}
