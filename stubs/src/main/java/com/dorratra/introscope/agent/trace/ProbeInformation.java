/* Plain stand-in of the APM agent's API (not the agent's code): what the agent knows of a probe. */
package com.dorratra.introscope.agent.trace;

public class ProbeInformation {

    private final ProbeIdentification fIdentification;
    private int fTracerCount;

    public ProbeInformation(ProbeIdentification identification) {
        fIdentification = identification;
    }

    public ProbeIdentification getProbeIdentification() {
        return fIdentification;
    }

    /** How many tracers the directives put on the probe. */
    public int getTracerCount() {
        return fTracerCount;
    }

    public void setTracerCount(int count) {
        fTracerCount = count;
    }
}
