/*
 * When a traced call finishes, removes the call's target object from the shared queue monitor's
 * pool, so that object is no longer reported on later heartbeat ticks.
 */
package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class RVQueueFinishTracer extends ASingleInstanceTracerFactory
{
	/**
	 * The reentrancy level is computed once at construction, starting from kNone.
	 */
	private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}

	public RVQueueFinishTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData)
	{
	}

	/**
	 * Removal happens after the traced call returns. startTrace does nothing.
	 */
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData)
	{
		try
		{
			Object obj = invocationData.getInvocationObject();
			if (obj != null) 
			{
				// getInstance builds a monitor if none exists yet.
				RVQAndQueueGroupMonitor.getInstance(getAgent()).deRegisterItem(obj);				
			}
			else
			{
				//no invocation object to deregister, log it
				TibcoBWUtils.getLogger().debug("RVQueueFinishTracer::ITracer_finishTrace:Invocation Data is null");
			}
		}
		catch (Throwable bomb)
		{
			// Errors are handed to handleError rather than passed into the traced call.
			TibcoBWUtils.handleError(getAgent(), "Exception in RVQueueFinishTracer", bomb);
		}
	}

}
