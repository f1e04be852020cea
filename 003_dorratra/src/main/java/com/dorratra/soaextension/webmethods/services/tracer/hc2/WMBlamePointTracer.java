/*
 * Wraps the blame-point tracer so that tracing happens only for invocations whose target object,
 * rendered with toString, is accepted by ServiceFilter.isServiceInteresting; a null target or a
 * rejected one is silently skipped. Start and finish run the same check on the same object, so a
 * trace begun here is normally ended here. Any exception is reported to the agent, logged and
 * printed, and is not thrown back to the instrumented code.
 */
package com.dorratra.soaextension.webmethods.services.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WMBlamePointTracer extends BlamePointTracer {
	public WMBlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			Object obj = data.getInvocationObject();
			if (obj != null)
			{
				if (ServiceFilter.isServiceInteresting(obj.toString(), null))
					super.ITracer_startTrace(tracerIndex, data);
			}
		}
		catch(Exception e)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
			WMUtils.getLogger().error("Error in WMBlamePointTracer:"+e.getMessage());
			e.printStackTrace();
		}
	}
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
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
		catch(Exception e)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
			WMUtils.getLogger().error("Error in WMBlamePointTracer:"+e.getMessage());
			e.printStackTrace();
		}
	}
	protected String getServiceType()
	{
		// The value comes from the tracer's configured parameters under the key WM_SERVICE_TYPE.
		return getParameter("WM_SERVICE_TYPE");
	}
}
