/*
 * Marks the start of a business process on entry to each probed call: the shared process-started
 * flag in BPCache is set and any cached "com_dorratra_wm_pmap" entry is dropped. The class keeps
 * no state of its own and does nothing on exit.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class BPStartMarkTracer extends ASingleInstanceTracerFactory
{

    public BPStartMarkTracer(IAgent agent, AttributeListing parms, ProbeIdentification id,
            Object sampleTracedObject)
    {
        super(agent, parms, id, sampleTracedObject);
    }

    /**
     * Nothing is undone on exit, so the process-started flag stays set after the probed call
     * returns or throws.
     */
    public void ITracer_finishTrace(int index, InvocationData invocationdata)
    {
    }

    public void ITracer_startTrace(int index, InvocationData invocationdata)
    {
        BPCache.setProcessStarted(true);

        // Clears the cached "com_dorratra_wm_pmap" entry so a new process does not inherit the one
        // from an earlier process.
        BPCache.remove("com_dorratra_wm_pmap");

        // Log lines from this tracer carry the prefix "BpStartTimeTracer.ITracer_startTrace"
        // rather than this class's name.
        WMUtils.getLogger().debug(
                "BpStartTimeTracer.ITracer_startTrace:Mark the BP start");

    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
}
