/*
 * Registers with the agent as a service: it reports service version 2 and, on start, logs the
 * agent's release and build string at info level under the module name taken from TibcoBWUtils.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.install.IntroscopeVersion;

import java.util.Map;

public class TibcoBWService implements IAgentService
{
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map properties) throws Exception 
	{

		// get the agent hooks
		agent.getBlameStackFeatureAdministrator();
		
		// get the product release and build string
		IntroscopeVersion iv = new IntroscopeVersion(agent.IAgent_getStringLocalizer());
		// One string localizer builds the version object and also formats its text.
		String message = iv.IVersion_getReleaseAndBuildString(agent.IAgent_getStringLocalizer());
		agent.IAgent_getModuleFeedback().info(TibcoBWUtils.getModule(), message);
	}
}
