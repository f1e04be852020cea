/* Plain stand-in of the APM agent's API (not the agent's code): the monitored class and method. */
package com.dorratra.introscope.agent.trace;

public class ProbeIdentification {

    private final String fClassName;
    private final String fMethodName;
    private final String fMethodDescriptor;

    public ProbeIdentification(String className, String methodName, String methodDescriptor) {
        fClassName = className;
        fMethodName = methodName;
        fMethodDescriptor = methodDescriptor;
    }

    public String getProbeClassName() {
        return fClassName;
    }

    /** The monitored class's name with its package. */
    public String getRuntimePackageAndClassName() {
        return fClassName;
    }

    public String getProbeMethodName() {
        return fMethodName;
    }

    /** The JVM descriptor of the method, for example (Ljava/lang/String;)V. */
    public String getProbeMethodDescriptor() {
        return fMethodDescriptor;
    }

    /** The class the probe was put in, with its package. */
    public String getRuntimeFullClassName() {
        return fClassName;
    }
}
