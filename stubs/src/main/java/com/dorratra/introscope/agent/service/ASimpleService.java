/* Plain stand-in of the APM agent's API (not the agent's code): a named service whose start runs doStartService. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public abstract class ASimpleService implements IAgentService {

    private final String fName;

    public ASimpleService(String name) {
        fName = name;
    }

    public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
        doStartService(agent, parameters);
    }

    protected abstract void doStartService(IAgent agent, Map parameters) throws Exception;
}
