/* Plain stand-in of the APM agent's API (not the agent's code): a service that the agent starts once its directives are in force in the monitored server, and can stop. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

public interface IDynamicService extends IAgentService {

    void IAgentService_stopService(IAgent agent) throws Exception;
}
