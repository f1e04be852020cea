/*
 * Limits method-threw error reporting to interesting webMethods services. The start of each trace
 * goes straight to the parent. The finish is passed on only when the invocation object is non-null
 * and ServiceFilter accepts its string form. All three overriding methods are final, and creating
 * a data accumulator always yields null.
 */
package com.dorratra.soaextension.webmethods.services.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WMMethodThrewErrorReportingTracer extends MethodThrewErrorReportingTracer
{
	public WMMethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampletracedObject)
	{
		super(agent, parameters, probe, sampletracedObject);
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		super.ITracer_startTrace(tracerIndex, data);
	}
	
    protected final IDataAccumulator createDataAccumulator(String name)
    {
    	return null;
    }
    
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			Object obj = data.getInvocationObject();
			if (obj != null)
			{
				if (ServiceFilter.isServiceInteresting(obj.toString(), null))
					super.ITracer_finishTrace(tracerIndex, data);
			}
		}
		catch(Throwable e)
		{
			// Failures are reported to the agent only, without logging or printing, and never
			// reach the traced call.
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
		}
	}
}
