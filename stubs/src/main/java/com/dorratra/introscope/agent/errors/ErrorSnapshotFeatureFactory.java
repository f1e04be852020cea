/* Plain stand-in of the APM agent's API (not the agent's code): flags an error of the managed application. */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;

import standin.StandInAgent;

public class ErrorSnapshotFeatureFactory {

    /** Sends an error snapshot of the message; true when an agent runs to take it. */
    public static boolean flagErrorInManagedApplication(String message) {
        try {
            StandInAgent.send(AgentShim.getAgent(), "Error snapshot", message);
            return true;
        } catch (AgentNotAvailableException e) {
            return false;
        }
    }
}
