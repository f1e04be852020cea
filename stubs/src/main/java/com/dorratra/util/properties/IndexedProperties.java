/* Plain stand-in of the APM agent's API (not the agent's code): the agent's properties (its profile). */
package com.dorratra.util.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Properties;

public class IndexedProperties {

    private final Properties fProfile;

    public IndexedProperties(Properties profile) {
        fProfile = profile;
    }

    public String getProperty(String key) {
        return fProfile.getProperty(key);
    }

    public String getTrimmedProperty(String key) {
        String value = fProfile.getProperty(key);
        return value == null ? null : value.trim();
    }

    /** The property as a boolean; a missing or unreadable value gives the default (and a warning). */
    public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer) {
        String value = getTrimmedProperty(key);
        if (value == null) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        feedback.warn("Property " + key + " is not a boolean: " + value + ", using " + defaultValue);
        return defaultValue;
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = fProfile.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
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
