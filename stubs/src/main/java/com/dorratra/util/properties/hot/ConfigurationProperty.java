/* Plain stand-in of the APM agent's API (not the agent's code): a hot agent property. */
package com.dorratra.util.properties.hot;

public abstract class ConfigurationProperty {

    private final String fKey;
    private final Object fDefault;

    protected ConfigurationProperty(String key, Object defaultValue) {
        fKey = key;
        fDefault = defaultValue;
    }

    public String getKey() {
        return fKey;
    }

    public Object getDefault() {
        return fDefault;
    }

    /** Turns the profile's text into the property's value. */
    protected abstract Object convert(String text);

    /** Receives each value: the first one when the property is added, then every hot change. */
    public void set(Object value) {
    }
}
