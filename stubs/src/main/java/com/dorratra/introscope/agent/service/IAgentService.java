/* Plain stand-in of the APM agent's API (not the agent's code): a service that the agent starts. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
