/*
 * Exposes the shared AppMapOracle15 as trace support and as an agent plugin. The agent-taking
 * constructor and getInstance(agent) both pass the agent to that one oracle, so every factory
 * configures the same object.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;

public class AppMapOracleFactory implements ITraceSupportFactory, IOSGiAgentPlugin {

	public int ITraceSupportFactory_getVersion() {
		return 1;
	}

	@Override
	public ITraceSupport getTraceSupportInstance() {
		return AppMapOracle15.getInstance();
	}
	
    public AppMapOracleFactory() {
    }

    public AppMapOracleFactory(IAgent agent) {
        AppMapOracle15.getInstance().setAgent( agent );
    }

	/**
	 * Returns this factory rather than the oracle, after handing the agent over.
	 */
	public IOSGiPlugin getInstance(IAgent agent) throws Throwable {
        AppMapOracle15.getInstance().setAgent(agent);
        return this;
	}

	public String getName() {
		return AppMapOracleFactory.class.getSimpleName();
	}

}
