/*
 * Gives the correlation tracers a shared base tracer factory. It always reports itself as not shut
 * off and reports a reentrancy level derived from kNone. Its start and finish hooks do nothing, so
 * each subclass overrides only the hook it needs and relies on the inherited logger.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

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
	 * Computed once per instance from kNone by the inherited calculateReentrancyLevel and returned
	 * unchanged by the getter below.
	 */
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

	protected IModuleFeedbackChannel fLogger = null;

	public CorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		// The logger comes from TibcoBWUtils, and subclasses read it in every hook for debug and
		// error output.
		fLogger =  TibcoBWUtils.getLogger();
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReEntryLeveL;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * Both hooks are empty so that a subclass that overrides one still has a harmless default for
	 * the other.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {}
}
