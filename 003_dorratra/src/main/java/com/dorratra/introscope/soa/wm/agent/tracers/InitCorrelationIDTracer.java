/*
 * On entry to a traced method, constructs a CorrelationId and then logs, at debug level, the
 * correlation id held in the component tracer's cross-process data cache. Finishing the trace does
 * nothing, and the tracer reports kNone reentrancy and is never shut off.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class InitCorrelationIDTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Constructor
	 * @param agent
	 * @param listing
	 * @param classfileidentification
	 * @param obj
	 */
	public InitCorrelationIDTracer(IAgent agent, AttributeListing listing, ProbeIdentification classfileidentification, Object obj)
	{
		super(agent, listing, classfileidentification, obj);
	}
	
	/**
	 * No exit work is needed; all effects come from startTrace.
	 */
	public void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
				
	}

	/**
	 * The CorrelationId instance is never used after construction, so only the constructor's
	 * effect matters here.
	 */
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
		//Creating a CorrelationId initializes the correlation id
		CorrelationId correlationId = new CorrelationId();
		// The cache is read after the constructor, so the log shows the value as it stands once
		// construction is done. No try/catch wraps this method, so an exception from either step
		// reaches the caller.
		String cacheCorId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
		WMUtils.getLogger().debug("InitCorrelationIDTracer:cacheCorId:"+cacheCorId);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
