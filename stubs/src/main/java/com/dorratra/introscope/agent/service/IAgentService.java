/* Plain stand-in of the APM agent's API (not the agent's code): a service that the agent starts. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
