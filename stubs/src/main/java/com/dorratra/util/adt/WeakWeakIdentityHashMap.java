/*
 * Plain stand-in of the APM agent's API (not its code): a map keyed by identity whose entries hand
 * their values out as weak references. The stand-in holds its entries strongly.
 */
package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WeakWeakIdentityHashMap {

    private final Map<Object, Object> fEntries = new IdentityHashMap<Object, Object>();

    public synchronized Object put(Object key, Object value) {
        return fEntries.put(key, value);
    }

    /** The entries, each value wrapped in a WeakReference. */
    public synchronized Set entrySet() {
        Set<Map.Entry<Object, WeakReference<Object>>> result = new LinkedHashSet<Map.Entry<Object, WeakReference<Object>>>();
        for (Map.Entry<Object, Object> entry : fEntries.entrySet()) {
            result.add(new AbstractMap.SimpleEntry<Object, WeakReference<Object>>(entry.getKey(),
                    new WeakReference<Object>(entry.getValue())));
        }
        return result;
    }
}
