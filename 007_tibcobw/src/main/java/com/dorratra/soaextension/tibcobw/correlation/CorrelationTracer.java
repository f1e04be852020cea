/*
 * Common base of the HTTP and JMS correlation tracers. It is a single-instance tracer factory with
 * a fixed no-reentry level and empty start and finish hooks. It is never shut off and holds a
 * logger that subclasses use.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class CorrelationTracer extends ASingleInstanceTracerFactory
{

	/**
	 * Field initializers run after the superclass constructor, so the level is computed once per
	 * instance from kNone.
	 */
	private ReentrancyLevel	fReEntryLeveL	= calculateReentrancyLevel(ReentrancyLevel.kNone);

	protected IModuleFeedbackChannel fLogger = null;
	
	public CorrelationTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
		fLogger = TibcoBWUtils.getLogger();
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReEntryLeveL;
	}

	public boolean ITracerFactory_isShutoff()
	{
		// The factory always reports itself as active.
		return false;
	}
	
	public void ITracer_finishTrace(int index, InvocationData invocationData)
	{
	}

	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
	}
}
