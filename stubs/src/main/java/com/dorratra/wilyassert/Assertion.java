/* Plain stand-in of the APM agent's API (not the agent's code): reports a broken assertion to the agent's log. */
package com.dorratra.wilyassert;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;

public class Assertion {

    public static void wilyFail(String message) {
        try {
            AgentShim.getAgent().IAgent_getModuleFeedback().error("Assertion failed: " + message);
        } catch (AgentNotAvailableException e) {
            System.err.println("Assertion failed: " + message);
        }
    }
}
