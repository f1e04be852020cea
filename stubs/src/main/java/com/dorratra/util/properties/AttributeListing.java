/* Plain stand-in of the APM agent's API (not the agent's code): a tracer's parameters from its directive. */
package com.dorratra.util.properties;

import java.util.HashMap;
import java.util.Map;

public class AttributeListing {

    private final Map<String, String> fAttributes = new HashMap<String, String>();

    public AttributeListing(Map<String, String> attributes) {
        fAttributes.putAll(attributes);
    }

    public String getAttribute(String key) {
        return fAttributes.get(key);
    }
}
