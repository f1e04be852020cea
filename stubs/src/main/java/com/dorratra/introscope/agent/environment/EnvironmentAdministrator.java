/*
 * Plain stand-in of the APM agent's API (not its code): what the agent knows of its host. The network
 * interface properties map each interface that is up to its non-loopback addresses. The agent takes its
 * name from the application server's callback once the callback gives a non-empty one.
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
    private IAppserverEnvironmentInfoCallback fCallback;

    public synchronized void addEnvironmentChangeListener(IEnvironmentChangeListener listener) {
        fListeners.add(listener);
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

    public synchronized void setAppserverEnvironmentInfoCallback(IAppserverEnvironmentInfoCallback callback) {
        fCallback = callback;
    }

    /** The name the callback gives, or null while there is no callback or it has no name yet. */
    public String getAgentName() {
        IAppserverEnvironmentInfoCallback callback;
        synchronized (this) {
            callback = fCallback;
        }
        if (callback == null) {
            return null;
        }
        try {
            String name = callback.IAppserverEnvironmentInfoCallback_getAgentName();
            return name == null || name.isEmpty() ? null : name;
        } catch (CallbackFailedTemporarilyException e) {
            return null;
        } catch (CallbackFailedPermanentlyException e) {
            return null;
        }
    }
}
