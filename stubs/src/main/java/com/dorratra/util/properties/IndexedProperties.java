/* Plain stand-in of the APM agent's API (not the agent's code): the agent properties read from its profile. */
package com.dorratra.util.properties;

import java.util.Properties;

public class IndexedProperties {

    private final Properties fProperties;

    public IndexedProperties(Properties properties) {
        fProperties = properties;
    }

    public String getProperty(String key) {
        return fProperties.getProperty(key);
    }

    /** The value with surrounding blanks removed, or null when the property is not set. */
    public String getTrimmedProperty(String key) {
        String value = fProperties.getProperty(key);
        return value == null ? null : value.trim();
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getTrimmedProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** The number, or the default when the property is not set or not a number. */
    public int getIntProperty(String key, int defaultValue) {
        try {
            String value = getTrimmedProperty(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLongProperty(String key, long defaultValue) {
        try {
            String value = getTrimmedProperty(key);
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
