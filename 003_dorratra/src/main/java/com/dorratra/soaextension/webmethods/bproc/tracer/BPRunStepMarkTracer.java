/*
 * Marks on entry to each probed call that a run step is under way: invocation parameter 0 is
 * stored in BPCache under "exclude-service" and the shared run-step flag is set to true. Exit does
 * nothing, so both stay in place until other code changes them.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.util.properties.AttributeListing;

public class BPRunStepMarkTracer extends ASingleInstanceTracerFactory
{

    public BPRunStepMarkTracer(IAgent agent, AttributeListing parms, ProbeIdentification id,
            Object sampleTracedObject)
    {
        super(agent, parms, id, sampleTracedObject);
    }

    /**
     * Left empty, so the run-step flag and the "exclude-service" entry set on entry survive the
     * call's return or exception.
     */
    public void ITracer_finishTrace(int index, InvocationData invocationdata)
    {
    }

    public void ITracer_startTrace(int index, InvocationData invocationdata)
    {
        // remember the service of this step under "exclude-service"
        BPCache.put("exclude-service", invocationdata.getInvocationParameterAsObject(0));

        BPCache.setRunStep(true);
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
