/*
 * Plain stand-in of the APM agent's API (not the agent's code): holds the hot properties and hands
 * each one the profile's value (or its default, when unset or not a number) when it is added, and
 * again on every hot change.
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
        Object value = property.getDefault();
        try {
            value = text == null ? value : property.convert(text);
        } catch (NumberFormatException e) {
            // not a number: the property keeps its default, as IndexedProperties does
        }
        property.set(value);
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
