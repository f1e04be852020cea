/* Plain stand-in of the APM agent's API (not its code): tells whether the agent runs in an OSGi framework. */
package com.dorratra.introscope.extension;

public class PlatformCheckUtil {

    private static final PlatformCheckUtil kInstance = new PlatformCheckUtil();

    public static PlatformCheckUtil getInstance() {
        return kInstance;
    }

    public boolean isOsgiEnvironment() {
        try {
            Class.forName("org.osgi.framework.Bundle");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
