/* Plain stand-in of the APM agent's API (not the agent's code): a metric's name and type. */
package com.dorratra.introscope.spec.metric;

public class AgentMetric {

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
        return other instanceof AgentMetric && ((AgentMetric) other).fName.equals(fName)
                && ((AgentMetric) other).fType == fType;
    }

    public int hashCode() {
        return fName.hashCode() * 31 + fType;
    }

    public String toString() {
        return fName;
    }
}
