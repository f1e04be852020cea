/*
 * Passes start and finish tracing to the parent app-map enabling tracer only when the invocation
 * object's string form equals pub.client:soapHTTP, ignoring case. Any other invocation returns at
 * once, and the parent never sees it.
 */
package com.dorratra.introscope.soa.wm65.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class WSMapEnablingTracer extends AppMapEnablingTracer
{
	public WSMapEnablingTracer(IAgent pAgent, AttributeListing pParameters, ProbeIdentification pIdentification, Object pTracedObject)
	{
		super(pAgent, pParameters, pIdentification, pTracedObject);
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData _data)
	{
		// Start and finish apply the same test, so for a given invocation the parent gets either
		// both calls or neither.
		if(! _data.getInvocationObject().toString().equalsIgnoreCase("pub.client:soapHTTP"))
		{
			return ;
		}
		super.ITracer_finishTrace(tracerIndex, _data);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData _data)
	{
		if(! _data.getInvocationObject().toString().equalsIgnoreCase("pub.client:soapHTTP"))
		{
			return ;
		}
		super.ITracer_startTrace(tracerIndex, _data);
	}
}
