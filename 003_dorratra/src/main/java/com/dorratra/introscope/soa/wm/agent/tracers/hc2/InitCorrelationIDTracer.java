/*
 * Reads the cached cross-process correlation ID when the traced method starts and writes it to the
 * debug log. It changes no state and does nothing on finish. Unlike the other tracers, it extends
 * ASingleInstanceTracerFactory and defines none of the transaction hooks.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class InitCorrelationIDTracer extends ASingleInstanceTracerFactory
{

	// ******************************************************************************

	public InitCorrelationIDTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	// ******************************************************************************

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
	}

	// ******************************************************************************

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// A null cached ID is logged as "null", so the debug output shows whether a correlation ID
		// was present at entry.
		String cacheCorId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
		WMUtils.getLogger().debug("InitCorrelationIDTracer:cacheCorId:" + cacheCorId);
	}

	// ******************************************************************************

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

}
