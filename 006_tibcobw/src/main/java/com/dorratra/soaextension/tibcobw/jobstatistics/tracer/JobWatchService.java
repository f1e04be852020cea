/*
 * Agent service that starts the job metrics. It runs only inside a Tibco environment and only when
 * job monitoring is enabled in settings. When both hold, it adds one job-creator monitor and one
 * job-pool monitor to the agent's common heartbeat, both at the same configured frequency.
 * Stopping the service only logs a debug line.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.soaextension.tibcobw.bootstrap.BootstrapTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;

import java.util.Map;

public class JobWatchService implements IDynamicService{
  public int IAgentService_getServiceVersion(){
    // Service version reported to the agent framework.
    return(2);
  }

  public void IAgentService_startService(IAgent agent, Map contextInformation) throws Exception {
      /*
       * Add the job and job pool monitors to the common heartbeat
       */
      if (BootstrapTracer.isTibcoEnv && TibcoBWUtils.isJobMonitoringEnabled()) {
        TibcoJobMonitor tibcoJobMonitor = new TibcoJobMonitor(agent);
        TibcoJobPoolMonitor tibcoJobPoolMonitor = new TibcoJobPoolMonitor(agent);
        // Both monitors are built here and read the collector singleton, so they report whatever
        // the tracers have registered by each tick.
        agent.IAgent_getCommonHeartbeat().addBehavior(tibcoJobMonitor,"Tibco Job Monitor",
                                        true,TibcoBWUtils.getJobMonitorfreq(),true);
        agent.IAgent_getCommonHeartbeat().addBehavior(tibcoJobPoolMonitor,"Tibco JobPool Monitor",
                                        true,TibcoBWUtils.getJobMonitorfreq(),true);
      }
  }

  public void IAgentService_stopService(IAgent agent) throws Exception {
    TibcoBWUtils.getLogger().debug("JobWatchService is removed");
  }
}
