package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**************************************************************************************************
 * Tracer class for the StepDispatcherAgentTracer
 * 
 **************************************************************************************************/
public class StepDispatcherAgentTracer extends ASingleInstanceTracerFactoryHC {
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	
	public StepDispatcherAgentTracer(IAgent caller, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object objectTracedWhenInstrumenting) {
		super(caller, parameters, probeIdentification, objectTracedWhenInstrumenting);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int probeIndex, IStackElement stackElement) {

	}

    
	/**************************************************************************
     * Handler for "Before Trace" events from the agent.
     * 
     * Called when a new trace invocation has started.
     * 
     * @param probeIndex
     *            The index used to reference an instance of this tracer.
     * @param invocationData
     *            Represents a dynamic invocation.
     *************************************************************************/ 
    public void ITracer_startTrace(int probeIndex, InvocationData invocationData) {
    	
    	
    	// Any failure in this block is logged at debug level only, and the step runs without the
    	// correlation id.
    	try {
			// Arg 5 is the data map
			Object objRequestIData = invocationData.getInvocationParameterAsObject(5);
			
			// The cross process data cache of this agent contains the TxnTraceId of the caller
			SharedCrossProcessData cache = this.getComponentTracer().getCrossProcessDataCache();
			
			// Copies the caller's TxnTraceId to CallerTxnTraceId in the same cache, so it stays
			// available under that name for this step.
			cache.addParamOut("CallerTxnTraceId", cache.getStringParamOut("TxnTraceId"));
			
			// Write the correlation id into the request IData via reflection
			String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		
			// Puts the id into the arg 5 IData under CorID. The signature is given by type names
			// (IData, String, Object), so the IData class never has to be visible here. This
			// tracer uses the non-"Current" outgoing id.
			WMUtils.invokePutOnValuesEmulator(new String[] {"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object [] {objRequestIData, "CorID", cacheCorrelationId});			
			
		} catch (Exception e) {
			//If there are problems here just skip
			WMUtils.getLogger().debug(e);
		}
    	
    }

    
    
    /**************************************************************************
     * Handler for "After Trace" events from the agent.
     * 
     * Called when the currently running trace invocation has completed without
     * throwing an exception
     * 
     * @param probeIndex
     *            The index used to reference an instance of this tracer.
     * @param invocationData
     *            Represents a dynamic invocation.
     *************************************************************************/
    public void ITracer_finishTrace(int probeIndex, InvocationData invocationData) {
    	
    	
    }

    public void doOnEndTrace(int probeIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
        
    }

    public void doOnStartTrace(int probeIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
        
    }

    /**
     * No reentrancy level is tracked, so each dispatched step writes its own CorID.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
