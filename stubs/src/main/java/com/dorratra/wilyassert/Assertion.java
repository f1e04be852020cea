/*
 * Plain stand-in of the APM agent's API (not its code): the agent's assertions. A failed one is only
 * logged (debug level, or warning with a message) and the program goes on.
 */
package com.dorratra.wilyassert;

import com.dorratra.introscope.agent.AgentShim;

public class Assertion {

    public static void wilyAssert(boolean condition) {
        if (!condition) {
            try {
                AgentShim.getAgent().IAgent_getModuleFeedback().debug("Assertion failed");
            } catch (Exception e) {
                // no agent: nothing to report to
            }
        }
    }

    public static void wilyAssert(String message) {
        try {
            AgentShim.getAgent().IAgent_getModuleFeedback().warn("Assertion failed: " + message);
        } catch (Exception e) {
            // no agent: nothing to report to
        }
    }
}
