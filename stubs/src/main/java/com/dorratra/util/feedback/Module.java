/* Plain stand-in of the APM agent's API (not the agent's code): a named log module. */
package com.dorratra.util.feedback;

public class Module {

    private final String fName;

    public Module(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }
}
