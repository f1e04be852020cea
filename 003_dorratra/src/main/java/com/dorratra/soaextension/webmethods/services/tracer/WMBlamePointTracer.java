package com.dorratra.soaextension.webmethods.services.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame point tracer that only runs for services ServiceFilter finds interesting.
 */
public class WMBlamePointTracer extends BlamePointTracer 
{
	/**
	 * Most of the required logic for this tracer class is in the base class.
	 * We only need to determine whether or not the service is interesting
	 * and then call the relevant base class method.
	 */
	public WMBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	//-----------------------------------
	// Agent interface methods
	//-----------------------------------

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			Object invocationObject = data.getInvocationObject();
			// Passing null keeps the current filter patterns. A null invocation object skips
			// tracing.
			if ((invocationObject != null) && ServiceFilter.isServiceInteresting(invocationObject.toString(), null))
				super.ITracer_startTrace(tracerIndex, data);
		}
		catch (Exception bomb)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", bomb);
			WMUtils.getLogger().debug(
					new StringBuilder("Error in WMBlamePointTracer:").append(
							bomb.getMessage()).toString());
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			Object invObject = data.getInvocationObject();
			// The same check as at start, answered from the cache, so a service traced at start is
			// normally finished too.
			if ((invObject != null) && ServiceFilter.isServiceInteresting(invObject.toString(), null))
				super.ITracer_finishTrace(tracerIndex, data);
		}
		catch (Exception bomb)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", bomb);
		}
	}

}
