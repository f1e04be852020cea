/*
 * Agent service that, when job monitoring is enabled in TibcoBWUtils, schedules the job monitor
 * and the job pool monitor on the agent's common heartbeat. With monitoring disabled, nothing is
 * scheduled.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;

import java.util.Map;

/*
 * This service brings together Job Monitoring Utility
 * and the Tracer to report the logs.
 */
public class JobWatchService implements IAgentService {
    
	
	/**
	 * This is the version number reported to the agent for this service interface.
	 */
	private static final int K_SERVICE_INTERFACE_VERSION = 2;
	public int IAgentService_getServiceVersion() {
		return K_SERVICE_INTERFACE_VERSION;
	}
	
	public void IAgentService_startService(IAgent agent, Map map) throws Exception 
	{
		if(TibcoBWUtils.isJobMonitoringEnabled())
		{
			TibcoJobMonitor tibcoJobMonitor = new TibcoJobMonitor(agent);
			TibcoJobPoolMonitor tibcoJobPoolMonitor = new TibcoJobPoolMonitor(agent);
			
	        // Both monitors are scheduled at the same frequency, taken from
	        // TibcoBWUtils.getJobMonitorfreq.
	        agent.IAgent_getCommonHeartbeat().
					 addBehavior(tibcoJobMonitor,
					             "Tibco Job Monitor",
					             true,
					             TibcoBWUtils.getJobMonitorfreq(),  
					             true);
	        agent.IAgent_getCommonHeartbeat().
			 addBehavior(tibcoJobPoolMonitor,
			             "Tibco JobPool Monitor",
			             true,
			             TibcoBWUtils.getJobMonitorfreq(),  
			             true);
            
			
		}
	}
	
}
