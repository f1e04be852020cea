/*
 * Plain stand-in of the APM agent's API (not the agent's code): what the agent knows of the server it
 * runs in. The agent takes its name from the callback once the callback gives a non-empty one.
 */
package com.dorratra.introscope.agent.environment;

public class EnvironmentAdministrator {

    private IAppserverEnvironmentInfoCallback fCallback;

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
