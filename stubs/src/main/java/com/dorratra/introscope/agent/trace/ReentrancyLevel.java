/* Plain stand-in of the APM agent's API (not the agent's code): whether a tracer runs again for a call nested in one it already traces. */
package com.dorratra.introscope.agent.trace;

public class ReentrancyLevel {

    /** Every call is traced. */
    public static final ReentrancyLevel kNone = new ReentrancyLevel("none");
    /** A call nested in a traced call on the same object is not traced again. */
    public static final ReentrancyLevel kInstance = new ReentrancyLevel("instance");

    private final String fName;

    private ReentrancyLevel(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }
}
