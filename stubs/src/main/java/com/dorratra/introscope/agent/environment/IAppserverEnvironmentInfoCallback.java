/* Plain stand-in of the APM agent's API (not the agent's code): tells the agent its name, asked by the agent. */
package com.dorratra.introscope.agent.environment;

public interface IAppserverEnvironmentInfoCallback {

    String IAppserverEnvironmentInfoCallback_getAgentName()
            throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException;
}
