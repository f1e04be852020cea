/* Plain stand-in of the APM agent's API (not the agent's code): the agent's properties from its profile. */
package com.dorratra.util.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Properties;

public class IndexedProperties {

    private final Properties fProfile;

    public IndexedProperties(Properties profile) {
        fProfile = profile;
    }

    /** The property as a boolean, or the default when it is missing or neither true nor false (logged). */
    public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer) {
        String text = fProfile.getProperty(key);
        if (text == null) {
            return defaultValue;
        }
        if (!text.trim().equalsIgnoreCase("true") && !text.trim().equalsIgnoreCase("false")) {
            feedback.warn("Property " + key + " is not a boolean: " + text + ", using " + defaultValue);
            return defaultValue;
        }
        return Boolean.parseBoolean(text.trim());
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

    /** The value with surrounding blanks removed, or null when the property is not set. */
    public String getTrimmedProperty(String key) {
        String value = fProfile.getProperty(key);
        return value == null ? null : value.trim();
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
