/*
 * Tracer factory on Hawk micro-agent method calls that hands each traced method object to the
 * monitor that polls it. When the traced call finishes and Hawk monitoring is enabled, the
 * invocation object's simple class name is tested for fixed method-name substrings. Each match
 * whose own hawkmonitor property is set registers the object with that monitor's singleton. The
 * monitors then poll the object on their own schedule. Starting a trace only refreshes log levels,
 * and the factory never reports itself shut off.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class TibcoHawkTracer extends ASingleInstanceTracerFactory
{
    /**
     * Computed once per factory from kNone and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);


    public TibcoHawkTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        try
        {
            if (TibcoBWUtils.isHawkMonitorEnabled())
            {
                // The object whose method was traced; this object is what the monitors register
                // and later invoke.
                Object microAgent = invocationData.getInvocationObject();

                if(microAgent != null)
                {
                    // Simple name without package; matching below uses contains, and the checks
                    // are independent, so a name containing several tokens registers with each
                    // matching monitor.
                    String className = microAgent.getClass().getSimpleName();

                    //register the microAgent object being traced into appropriate monitor instances
                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.execinfo") && className.contains("GetExecInfoMethod"))
                    {
                        ExecInfoMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
                    }

                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.memoryusage") && className.contains("GetMemoryUsageMethod"))
                    {
                        MemoryUsageMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
                    }
                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processdefs") && className.contains("GetProcessDefsMethod"))
                    {
                        ProcessDefsMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
                    }
                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.status") && className.contains("GetStatusMethod"))
                    {
                        // StatusMonitor ignores an object it already holds, so calling this on
                        // every traced invocation does not duplicate polling.
                        StatusMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
                    }
                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.activities") && className.contains("GetActivitiesMethod"))
                    {
                        // Activities objects have no monitor of their own; they go to
                        // ProcessDefsMonitor through a separate registration method.
                        ProcessDefsMonitor.getInstance(getAgent()).registerActivitiesMethodObject(microAgent);
                    }
                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.serviceinfos") && className.contains("GetServiceInfosHAWKMethod"))
                    {
                        ServiceInfosMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
                    }
                    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processes") && className.contains("GetProcessesMethod"))
                    {
                        ProcessesMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
                    }
                }
                else
                {
                    // Nothing is registered for this invocation; only an info message is logged.
                    TibcoBWUtils.getLogger().info("TibcoHawkTracer.ITracer_finishTrace: Invocation Object is NULL.");
                }
            }
        }
        catch (Throwable bomb)
        {
            // Any Throwable from registration is reported through handleError and not rethrown
            // into the traced call.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_HAWKTRACER", bomb);
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        // The start hook does no registration; it only refreshes log levels on each traced call.
        TibcoBWUtils.refreshLogLevels();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff()
    {
        // Always false, so this factory is never switched off.
        return false;
    }
}
