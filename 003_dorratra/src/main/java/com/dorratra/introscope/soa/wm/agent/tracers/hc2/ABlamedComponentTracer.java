/*
 * Maintains a component entry for the length of each traced call. On entry it registers a
 * component under a name formatted from the invocation data, and on exit it removes the entry
 * under a name formatted again the same way. Both steps go through the inherited component tracer,
 * and the transaction hooks are left empty.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

public class ABlamedComponentTracer extends ASingleInstanceTracerFactoryHC
{

	// ******************************************************************************

	public ABlamedComponentTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	// ******************************************************************************

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// The name is rebuilt here rather than stored at start, so removal only matches when
		// formatParameterizedName yields the same string at exit as it did at entry.
		String component = formatParameterizedName(data);
		getComponentTracer().removeComponent(component);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		String component = formatParameterizedName(data);
		// The invocation data is registered along with the name, so the component tracer can refer
		// to it until finishTrace removes the entry.
		getComponentTracer().addComponent(component, data);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data)
	{

	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{

	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{

	}

}
