/*
 * Common base for the correlation tracers, supplying a shared logger field, a fixed reentrancy
 * level and no-op start and finish hooks for subclasses to override. The reentrancy level is
 * computed once per instance from kNone. The factory never reports itself as shut off, so each
 * subclass only adds its own header or message-property handling.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class CorrelationTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Assigned in the constructor. Subclasses use it without a null check, except
	 * ClientCorrelationTracer.
	 */
	protected IModuleFeedbackChannel fLogger = null;
	/**
	 * This field initializer runs once per instance, after the superclass constructor returns and
	 * before fLogger is assigned in the constructor body.
	 */
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

	public CorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
		fLogger = TibcoBWUtils.getLogger();
	}

	public void ITracer_startTrace(int index, InvocationData idata)
	{
	}

	public void ITracer_finishTrace(int index, InvocationData idata)
	{

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReEntryLeveL;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
