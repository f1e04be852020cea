/*
 * Plain stand-in of the APM agent's API (not its code): loads trace support factories by class name
 * (with their (IAgent) constructor when they have one) and keeps one of each.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class TracerAdministrator {

    private final IAgent fAgent;
    private final Map<String, ITraceSupportFactory> fFactories = new LinkedHashMap<String, ITraceSupportFactory>();

    public TracerAdministrator(IAgent agent) {
        fAgent = agent;
    }

    public synchronized ITraceSupportFactory loadTraceSupport(String className, String location) {
        ITraceSupportFactory factory = fFactories.get(className);
        if (factory == null) {
            try {
                Class<?> type = Class.forName(className);
                try {
                    factory = (ITraceSupportFactory) type.getConstructor(IAgent.class).newInstance(fAgent);
                } catch (NoSuchMethodException e) {
                    factory = (ITraceSupportFactory) type.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot load trace support " + className, e);
            }
            fFactories.put(className, factory);
        }
        return factory;
    }

    /** A factory already loaded whose plug-in name is the given one, or null. */
    public synchronized ITraceSupportFactory loadTraceSupportOSGi(String name, String location) {
        for (ITraceSupportFactory factory : fFactories.values()) {
            if (factory instanceof IOSGiPlugin && name.equals(((IOSGiPlugin) factory).getName())) {
                return factory;
            }
        }
        return null;
    }
}
