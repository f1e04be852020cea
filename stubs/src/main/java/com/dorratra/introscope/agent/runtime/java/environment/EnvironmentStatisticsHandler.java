/* Plain stand-in of the APM agent's API (not its code): the JVM's operating system and vendor, from its system properties. */
package com.dorratra.introscope.agent.runtime.java.environment;

public class EnvironmentStatisticsHandler {

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getVmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public static String getVmVersion() {
        return System.getProperty("java.vm.version");
    }
}
