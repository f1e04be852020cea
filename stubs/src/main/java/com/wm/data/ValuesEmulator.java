/* Plain stand-in of webMethods Integration Server (not its code): reads and writes a document's top-level keys. */
package com.wm.data;

public class ValuesEmulator {

    public static Object get(IData data, String key) {
        return ((ISMemDataImpl) data).fValues.get(key);
    }

    public static String getString(IData data, String key) {
        Object value = get(data, key);
        return value == null ? null : value.toString();
    }

    /** Puts the value and returns it. */
    public static Object put(IData data, String key, Object value) {
        ((ISMemDataImpl) data).fValues.put(key, value);
        return value;
    }

    public static void remove(IData data, String key) {
        ((ISMemDataImpl) data).fValues.remove(key);
    }
}
