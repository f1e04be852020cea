/* Plain stand-in of the APM agent's API (not its code): the agent's properties, read from its profile. */
package com.dorratra.util.properties;

import java.util.Properties;

public class IndexedProperties {

    private final Properties fProfile;

    public IndexedProperties(Properties profile) {
        fProfile = profile;
    }

    public String getProperty(String key) {
        return fProfile.getProperty(key);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = fProfile.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }
}
