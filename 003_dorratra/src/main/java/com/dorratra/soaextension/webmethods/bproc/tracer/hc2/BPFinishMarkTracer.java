/*
 * Marks a business process as finished in BPCache by setting its process-complete flag when the
 * probed method starts. Every other tracer callback is empty. Any exception from the cache is
 * reported through WMUtils.handleError, using the agent kept at construction.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class BPFinishMarkTracer extends ASingleInstanceTracerFactoryHC
{
	/**
	 * Agent passed to the constructor, kept only so that startTrace can report errors.
	 */
	private IAgent fAgent=null;
	
	public BPFinishMarkTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject); 
		fAgent = agent;
	}
	
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement elementData) {
		
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try {
			
				// The flag is set on entry, not on finish, so it is already true while the probed
				// method runs. Nothing in this class resets it.
				BPCache.setProcessComplete(true);
				
		} catch (Exception e) {
			WMUtils.handleError(fAgent, "ERROR_IN_FINISHMARKTRACER", e);
			
		}
	}   

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		
	}
	
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	
	@Override
	public boolean ITracerFactory_isShutoff()
	{
		// Returns false in every case, so this factory never reports itself as shut off.
		return false;
	}
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element){
		
		
	}

	

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		
		
		
	}
	
	
}
