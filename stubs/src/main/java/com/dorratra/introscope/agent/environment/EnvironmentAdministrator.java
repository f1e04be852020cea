/*
 * Plain stand-in of the APM agent's API (not its code): what the agent knows of its host. The network
 * interface properties map each interface that is up to its non-loopback addresses.
 */
package com.dorratra.introscope.agent.environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EnvironmentAdministrator {

    public interface IEnvironmentChangeListener {
        void environmentChanged();
    }

    private final List<IEnvironmentChangeListener> fListeners = new ArrayList<IEnvironmentChangeListener>();

    public synchronized void addEnvironmentChangeListener(IEnvironmentChangeListener listener) {
        fListeners.add(listener);
    }

    /** Tells the listeners that the host's environment changed. */
    public void environmentChanged() {
        List<IEnvironmentChangeListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<IEnvironmentChangeListener>(fListeners);
        }
        for (IEnvironmentChangeListener listener : listeners) {
            listener.environmentChanged();
        }
    }

    public Map calculateNetInterfaceProperties() {
        Map<String, String> properties = new TreeMap<String, String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                StringBuilder addresses = new StringBuilder();
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        addresses.append(addresses.length() == 0 ? "" : ",").append(address.getHostAddress());
                    }
                }
                if (ni.isUp() && addresses.length() > 0) {
                    properties.put(ni.getName(), addresses.toString());
                }
            }
        } catch (SocketException e) {
            // no interfaces to tell of
        }
        return properties;
    }

    public String getFullyQualifiedHostname() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }
}
