/*
 * Plain stand-in of the APM agent's API (not the agent's code): whether a tracer also runs for calls
 * nested in a call it already traces (kNone: it does; kInstance: not for the same object).
 */
package com.dorratra.introscope.agent.trace;

public class ReentrancyLevel {

    public static final ReentrancyLevel kNone = new ReentrancyLevel("none");
    public static final ReentrancyLevel kInstance = new ReentrancyLevel("instance");

    private final String fName;

    private ReentrancyLevel(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }
}
