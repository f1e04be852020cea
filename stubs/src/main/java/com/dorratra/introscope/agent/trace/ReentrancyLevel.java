/* Plain stand-in of the APM agent's API (not the agent's code): how a tracer treats nested calls of its probe. */
package com.dorratra.introscope.agent.trace;

public class ReentrancyLevel {

    /** The tracer runs on every call, nested ones included. */
    public static final ReentrancyLevel kNone = new ReentrancyLevel("none");
    /** The tracer runs on the outermost call of its probe on each instance. */
    public static final ReentrancyLevel kInstance = new ReentrancyLevel("instance");

    private final String fName;

    private ReentrancyLevel(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }
}
