/* Plain stand-in of the APM agent's API (not the agent's code): the blame stack a feature is made for: the current thread's. */
package com.dorratra.introscope.agent.blamestackfeature;

public class BlameStackFeatureBlameStack {

    private final Thread fThread = Thread.currentThread();

    public String toString() {
        return "blame stack of " + fThread.getName();
    }
}
