package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

/**
 * Class extends the Agent Service class, it is used to show the version and
 * start of the field pack in the IntroscopeAgent.profile after loading
 * 
 * 
 */
public class BWAddonService implements IAgentService {
	/**
	 * Appears only in the startup message. IAgentService_getServiceVersion returns its own
	 * hard-coded 2, so a version change must edit both places.
	 */
	private static final String VERSION = "2.0";

	/**
	 * Method which gets Version of service for Introscope agent
	 * 
	 * @return - returns version of the class
	 */
	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	/**
	 * Method which starts service for Introscope agent
	 * 
	 * @param agent
	 *            the agent
	 * 
	 * @param parameters
	 *            a map of the parameters passed to the service
	 */
	@Override
	public void IAgentService_startService(IAgent agent, Map parameters)
			throws Exception {
		TibcoBWUtils.refreshLogLevels();
		// used to show the version and start of the field pack in the
		// IntroscopeAgent.profile after loading
		agent.IAgent_getModuleFeedback().info("Started field pack " + "Tibco Addon, version " + VERSION);

	}

}
