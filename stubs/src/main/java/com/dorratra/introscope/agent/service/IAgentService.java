/* Plain stand-in of the APM agent's API (not the agent's code): a service that the agent starts. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

    /** The version of the service contract the service is written to; one that does not tell is of the first. */
    default int IAgentService_getServiceVersion() {
        return 1;
    }

    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
