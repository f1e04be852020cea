/*
 * Plain stand-in of the APM agent's API (not the agent's code): a metric's name and type. Types as the
 * callers give them: 8194 a long count over the interval, 1025 an int average, 257 an int current value.
 */
package com.dorratra.introscope.spec.metric;

public class AgentMetric {

    public static final int kLongIntervalCounter = 8194;
    public static final int kIntegerDuration = 1025;
    public static final int kIntegerFluctuatingCounter = 257;

    private final String fName;
    private final int fType;

    public AgentMetric(String name, int type) {
        fName = name;
        fType = type;
    }

    public String getName() {
        return fName;
    }

    public int getType() {
        return fType;
    }

    public boolean equals(Object other) {
        return other instanceof AgentMetric && ((AgentMetric) other).fName.equals(fName);
    }

    public int hashCode() {
        return fName.hashCode();
    }

    public String toString() {
        return fName;
    }
}
