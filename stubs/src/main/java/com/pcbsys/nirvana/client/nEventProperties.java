/*
 * Plain stand-in of Universal Messaging's client (not its code): the properties an event carries from
 * its publisher to its consumers, by name.
 */
package com.pcbsys.nirvana.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class nEventProperties {

    private final Map<String, String> fValues = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        fValues.put(key, value);
    }

    public String get(String key) {
        return fValues.get(key);
    }

    public String toString() {
        return fValues.toString();
    }
}
