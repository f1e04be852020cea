/*
 * Starts the Hawk monitors when the agent starts this service. IAgentService_startService
 * refreshes log levels. Only if Hawk monitoring is enabled does it read one polling frequency.
 * Then, for each of six per-monitor properties that is on, it obtains that monitor's shared
 * instance, calls init, and adds the monitor to the agent's common heartbeat under a display name.
 * All monitors are registered with the same frequency and flags.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.IRegisteredBehavior;

import java.util.Map;

public class HawkService implements IAgentService
{
  public IRegisteredBehavior serviceInfosBehavior;

  public int IAgentService_getServiceVersion()
  {
    return 2;
  }

  public void IAgentService_startService(IAgent agent, Map map)
  {
    try
    {
      // Runs before the enabled check, so log levels are refreshed even when Hawk monitoring is
      // off.
      TibcoBWUtils.refreshLogLevels();
      if (TibcoBWUtils.isHawkMonitorEnabled())
      {
        TibcoBWUtils.getLogger().debug("HawkService.IAgentService_startService");
        // 30000 is the fallback passed to getIntProperty, and the value read here is shared by all
        // six registrations below.
        int frequency = agent.IAgent_getIndexedProperties().getIntProperty(
            "com.dorratra.soaextension.tibcobw.hawkmonitor.frequency", 30000);

        if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.execinfo"))
        {
          // getInstance reuses an existing singleton, so starting the service again registers the
          // same monitor object rather than a new one.
          ExecInfoMonitor execInfoMonitor = ExecInfoMonitor.getInstance(agent);
          execInfoMonitor.init();
          agent.IAgent_getCommonHeartbeat().addBehavior(execInfoMonitor, "Hawk ExecInfo Monitor",
              true, frequency, false);
        }
        if (TibcoBWUtils.getHawkPropertyValue(
            "com.dorratra.soaextension.tibcobw.hawkmonitor.memoryusage"))
        {
          MemoryUsageMonitor memoryUsageMonitor = MemoryUsageMonitor.getInstance(agent);
          memoryUsageMonitor.init();
          agent.IAgent_getCommonHeartbeat().addBehavior(memoryUsageMonitor,
              "Hawk MemoryUsage Monitor", true, frequency, false);
        }
        if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processdefs"))
        {
          ProcessDefsMonitor processDefsMonitor = ProcessDefsMonitor.getInstance(agent);
          processDefsMonitor.init();
          agent.IAgent_getCommonHeartbeat().addBehavior(processDefsMonitor,
              "Hawk ProcessDefs Monitor", true, frequency, false);
        }
        if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.status"))
        {
          StatusMonitor statusMonitor = StatusMonitor.getInstance(agent);
          statusMonitor.init();
          agent.IAgent_getCommonHeartbeat().addBehavior(statusMonitor, "Hawk Status Monitor",
              true, frequency, false);
        }
        if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.serviceinfos"))
        {
          ServiceInfosMonitor serviceInfosMonitor = ServiceInfosMonitor.getInstance(agent);
          serviceInfosMonitor.init();
          agent.IAgent_getCommonHeartbeat().addBehavior(serviceInfosMonitor,
              "Hawk ServiceInfos Monitor", true, frequency, false);
        }
        if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processes"))
        {
          ProcessesMonitor processesMonitor = ProcessesMonitor.getInstance(agent);
          processesMonitor.init();
          agent.IAgent_getCommonHeartbeat().addBehavior(processesMonitor, "Hawk Processes Monitor",
              true, frequency, false);
        }
      }
    }
    catch (Exception bomb)
    {
      // Any Exception from a property read, monitor setup or heartbeat registration skips the
      // remaining blocks and is reported under ERROR_IN_HAWKSERVICE. Monitors already added are
      // not removed here.
      TibcoBWUtils.handleError(agent, "ERROR_IN_HAWKSERVICE", bomb);
    }
  }
}
