/*
 * Plain stand-in of the APM agent's API (not the agent's code): holds the hot properties and hands
 * each one the profile's value (or its default) when it is added, and again on every hot change.
 */
package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigurationManager {

    private final Properties fProfile;
    private final List<ConfigurationProperty> fProperties = new ArrayList<ConfigurationProperty>();

    public ConfigurationManager(Properties profile) {
        fProfile = profile;
    }

    public synchronized void add(ConfigurationProperty property, boolean notifyNow) {
        fProperties.add(property);
        String text = fProfile.getProperty(property.getKey());
        property.set(text == null ? property.getDefault() : property.convert(text));
    }

    /** A hot change of the profile: every property under the key receives the new value. */
    public synchronized void setProperty(String key, String text) {
        fProfile.setProperty(key, text);
        for (ConfigurationProperty property : fProperties) {
            if (property.getKey().equals(key)) {
                property.set(property.convert(text));
            }
        }
    }
}
