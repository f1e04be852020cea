package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**************************************************************************************************
 * Tracer that puts the correlation id into the values passed to a server session service invocation
 * 
 **************************************************************************************************/
public class WmServerSessionInvokeServiceTracer extends ASingleInstanceTracerFactoryHC {
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	
	public WmServerSessionInvokeServiceTracer(IAgent caller, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object objectTracedWhenInstrumenting) {
		super(caller, parameters, probeIdentification, objectTracedWhenInstrumenting);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int probeIndex, IStackElement stackElement) {
		//NOOP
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
    	try {
			// Parameter 2 holds the values passed to the service. If it is null, no correlation id
			// is fetched or added.
			Object values = invocationData.getInvocationParameterAsObject(2);
			if (values != null) {
				// Uses the non-"Current" outgoing id, like the step dispatcher tracer, unlike the
				// SOAP and JMS tracers.
				String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				WMUtils.getLogger().debug("WmServerSessionInvokeServiceTracer.cacheCorrelationId:" +cacheCorrelationId);
				// put is found by its (String, Object) signature. A values object without a public
				// method of that shape raises an exception caught below.
				ReflectionUtils.invokeMethodOnObject(values, "put", new Class [] {String.class, Object.class}, new Object [] {"CorID", cacheCorrelationId });
			}
		} catch (Exception e) {
			// Only the message is logged, with no stack trace. The service invocation continues
			// without a CorID entry.
			WMUtils.getLogger().error("Exception " + e.getMessage() + " when executing ITracer_startTrace on WmServerSessionInvokeServiceTracer");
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

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // No reentrancy level is tracked, so each nested service invocation gets its own put.
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
