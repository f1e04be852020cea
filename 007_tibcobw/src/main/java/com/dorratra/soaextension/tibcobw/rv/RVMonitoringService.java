package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

/**
 * Starting this service does nothing. It only reports service version 2.
 */
public class RVMonitoringService implements IAgentService {
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map parameters)
			throws Exception {
	}

}
