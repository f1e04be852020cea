/*
 * After a traced call returns, adds the call's target object to the shared queue monitor's pool,
 * so the heartbeat reports its event counts from then on.
 */
package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class RVQueueStartTracer extends ASingleInstanceTracerFactory
{
	/**
	 * The reentrancy level is computed once, based on kNone.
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

	public RVQueueStartTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData)
	{
	}

	/**
	 * Registration waits until the traced call has completed, so the object is in a usable state
	 * when the monitor reads it.
	 */
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData)
	{
		try
		{
			Object obj = invocationData.getInvocationObject();
			if (obj != null) 
			{
				// If no monitor exists yet, getInstance creates one.
				RVQAndQueueGroupMonitor.getInstance(getAgent()).registerItem(obj);				
			}
			else
			{
				//no invocation object to register, log it
				TibcoBWUtils.getLogger().debug("RVQueueStartTracer::ITracer_finishTrace:Invocation Data is null");
			}
		}
		catch (Throwable bomb)
		{
			// Any Throwable is passed to handleError, so a failure here does not reach the traced
			// call.
			TibcoBWUtils.handleError(getAgent(), "Error in RVQueueStartTracer", bomb);
		}
	}

}
