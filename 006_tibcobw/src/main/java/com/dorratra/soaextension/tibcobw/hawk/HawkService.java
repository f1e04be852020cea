/*
 * Starts the Hawk monitors on the agent's common heartbeat when the service starts, reading one
 * polling frequency that all of them share. Each monitor is fetched as a singleton, initialized
 * with init, and only then added through addBehavior, so its setup is done before the heartbeat
 * can run it. Stopping the service only logs.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.soaextension.tibcobw.bootstrap.BootstrapTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;

import java.util.Map;

/**
 * Agent service that starts the Hawk monitors. It does so only in a TIBCO environment with Hawk
 * monitoring enabled, adding one heartbeat task for each monitor whose property is set, and one for
 * HawkMonitor (process starters).
 */
public class HawkService implements IDynamicService {

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(IAgent iAgent, Map iNotUsedProperties) {
        try {
            // Both checks must pass; otherwise the method returns without adding any behavior.
            if ((BootstrapTracer.isTibcoEnv) && (TibcoBWUtils.isHawkMonitorEnabled())) {
                TibcoBWUtils.getLogger().debug("HawkService.IAgentService_startService");
                // Read once and used for every monitor added below; when the property is absent,
                // 30 * 1000 = 30000 is used.
                int frequency = iAgent.IAgent_getIndexedProperties().getIntProperty("com.dorratra.soaextension.tibcobw.hawkmonitor.frequency", 30 * 1000);

                // Each optional monitor depends only on its own key, so any subset of them can be
                // active.
                if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.execinfo")) {
                    ExecInfoMonitor execInfoMonitor = ExecInfoMonitor.getInstance(iAgent);
                    execInfoMonitor.init();
                    iAgent.IAgent_getCommonHeartbeat().addBehavior(execInfoMonitor, "Hawk ExecInfo Monitor", true,
                            frequency, false);
                }
                if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.memoryusage")) {
                    MemoryUsageMonitor memoryUsageMonitor = MemoryUsageMonitor.getInstance(iAgent);
                    memoryUsageMonitor.init();
                    iAgent.IAgent_getCommonHeartbeat().addBehavior(memoryUsageMonitor, "Hawk MemoryUsage Monitor", true,
                            frequency, false);
                }
                if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processdefs")) {
                    ProcessDefsMonitor processDefsMonitor = ProcessDefsMonitor.getInstance(iAgent);
                    processDefsMonitor.init();
                    iAgent.IAgent_getCommonHeartbeat().addBehavior(processDefsMonitor, "Hawk ProcessDefs Monitor", true,
                            frequency, false);
                }
                if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.status")) {
                    StatusMonitor statusMonitor = StatusMonitor.getInstance(iAgent);
                    statusMonitor.init();
                    iAgent.IAgent_getCommonHeartbeat().addBehavior(statusMonitor, "Hawk Status Monitor", true,
                            frequency, false);
                }
                if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.serviceinfos")) {
                    ServiceInfosMonitor serviceInfosMonitor = ServiceInfosMonitor.getInstance(iAgent);
                    serviceInfosMonitor.init();
                    iAgent.IAgent_getCommonHeartbeat().addBehavior(serviceInfosMonitor, "Hawk ServiceInfos Monitor",
                            true, frequency, false);
                }
                if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processes")) {
                    ProcessesMonitor processesMonitor = ProcessesMonitor.getInstance(iAgent);
                    processesMonitor.init();
                    iAgent.IAgent_getCommonHeartbeat().addBehavior(processesMonitor,
                            "Hawk Processes Monitor", true, frequency,
                            false);
                }
                // HawkMonitor reports only the slots filled through its registerMethodObject, so
                // it may run on each heartbeat with nothing to report.
                HawkMonitor hawkMonitor = HawkMonitor.getInstance(iAgent);
                hawkMonitor.init();
                iAgent.IAgent_getCommonHeartbeat().addBehavior(hawkMonitor, "Hawk Monitor", true, frequency, false);
            }
        } catch (Exception bomb) {
            // Reached when any step above throws; every monitor after the failing step,
            // HawkMonitor included, is then not added, and the exception is not rethrown.
            TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKSERVICE", bomb);
        }
    }

    @Override
    public void IAgentService_stopService(IAgent iAgent) throws Exception {
        TibcoBWUtils.getLogger().debug("HawkService is removed");
    }

}
