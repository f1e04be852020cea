/* Plain stand-in of the APM agent's API (not the agent's code): one component on a blame stack, as features see it. */
package com.dorratra.introscope.agent.blamestackfeature;

public class BlameStackFeatureStackEntry {

    private final String fComponent;

    public BlameStackFeatureStackEntry(String component) {
        fComponent = component;
    }

    public String toString() {
        return fComponent;
    }
}
