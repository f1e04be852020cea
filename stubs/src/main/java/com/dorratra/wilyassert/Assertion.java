/* Plain stand-in of the APM agent's API (not the agent's code): an assertion, in force when Java assertions are on (-ea). */
package com.dorratra.wilyassert;

public class Assertion {

    public static void wilyAssert(boolean condition) {
        assert condition : "wilyAssert failed";
    }

    /** A broken assumption, with its message. */
    public static void wilyFail(String message) {
        assert false : message;
    }
}
