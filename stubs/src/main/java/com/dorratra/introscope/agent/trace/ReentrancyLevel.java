/* Plain stand-in of the APM agent's API (not its code): how a tracer treats nested calls of its method. */
package com.dorratra.introscope.agent.trace;

public final class ReentrancyLevel {

    public static final ReentrancyLevel kNone = new ReentrancyLevel();
    public static final ReentrancyLevel kInstance = new ReentrancyLevel();
}
