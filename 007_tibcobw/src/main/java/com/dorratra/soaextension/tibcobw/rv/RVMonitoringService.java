package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;

import java.util.Map;

/**
 * Puts the RV queue monitor on the common heartbeat, at the job monitor's frequency.
 */
public class RVMonitoringService implements IAgentService {
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map parameters)
			throws Exception {
		agent.IAgent_getCommonHeartbeat().addBehavior(new RVQAndQueueGroupMonitor(agent), "RV Queue Monitor",
				true, TibcoBWUtils.getJobMonitorfreq(), false);
	}

}
