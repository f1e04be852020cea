/* Plain stand-in of the APM agent's API (not the agent's code): reports a broken assumption. */
package com.dorratra.wilyassert;

public class Assertion {

    public static void wilyFail(String message) {
        throw new AssertionError(message);
    }
}
