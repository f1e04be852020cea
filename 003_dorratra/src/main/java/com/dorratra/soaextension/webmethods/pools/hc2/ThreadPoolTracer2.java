/*
 * Instrumentation tracer that, when its traced method starts, drops correlation state held in the
 * component tracer's cross-process data cache. If a correlation ID is present, it invalidates that
 * cache and clears BPCache, logging the ID at debug level before and after; finishing the trace
 * does nothing.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ThreadPoolTracer2 extends ASingleInstanceTracerFactory
{

	public ThreadPoolTracer2(IAgent agent,
			AttributeListing attributelisting,
			ProbeIdentification probeidentification, Object obj)
	{
		super(agent, attributelisting, probeidentification, obj);
	}

	/**
	 * Finish needs no work; all resetting happens at start.
	 */
	public void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
	
		// Nothing is reset when no correlation ID is set, so both the invalidation and the BPCache
		// clear are skipped.
		if (getComponentTracer().getCrossProcessDataCache().getCorrelationID()!=null)
		{
		
			WMUtils.getLogger().debug("START:ThreadPoolTracer2.ITracer_startTrace:: invalidateCrossProcessDataCache "+
			".threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+
			"CorId:"+getComponentTracer().getCrossProcessDataCache().getCorrelationID());
		
			getComponentTracer().invalidateCrossProcessDataCache();
			// Both caches are reset in the same step, so neither keeps entries the other has
			// dropped.
			BPCache.clear();
		
			// Reads the correlation ID again, so the log shows its value after invalidation.
			WMUtils.getLogger().debug("END:ThreadPoolTracer2.ITracer_startTrace:: invalidateCrossProcessDataCache "+
			".threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+
			"CorId:"+getComponentTracer().getCrossProcessDataCache().getCorrelationID());
		
		}
	}

}
