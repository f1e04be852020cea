/* Plain stand-in of webMethods Integration Server (not its code): the namespace, where web-service descriptors are found by name. */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Namespace {

    private static final Map<String, Object> kDescriptors = new ConcurrentHashMap<String, Object>();

    /** Deploys the descriptor under its name ("folder:descriptor"). */
    public static void putWebServiceDescriptor(NSName name, Object descriptor) {
        kDescriptors.put(name.getValue(), descriptor);
    }

    /** The descriptor of that name, or null. */
    public static Object getWebServiceDescriptor(NSName name) {
        return name == null || name.getValue() == null ? null : kDescriptors.get(name.getValue());
    }
}
