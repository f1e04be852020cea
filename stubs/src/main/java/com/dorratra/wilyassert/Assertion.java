/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's assertions. A failed one
 * is logged (debug level, or a warning with its message) and the program goes on: the parts call
 * wilyAssert(false) on normal paths.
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

    /** A broken assumption, with its message: logged as wilyAssert(message) is. */
    public static void wilyFail(String message) {
        wilyAssert(message);
    }
}
