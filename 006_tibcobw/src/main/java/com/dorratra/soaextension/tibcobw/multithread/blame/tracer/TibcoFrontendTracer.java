/*
 * Frontend tracer that records the transaction element as the invocation's last frontend cursor on
 * start. It then hands off to the standard frontend start handling. The stack element must be an
 * InvocationData, or the cast fails.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Custom tracer class 
 * to cache the last frontend element in invocation data
 * 
 */
public class TibcoFrontendTracer extends FrontendTracer{

	public TibcoFrontendTracer(IAgent pIAgent, AttributeListing pAttributeListing,
			ProbeIdentification pProbeIdentification, Object pTracedObjectSample) {
		super(pIAgent, pAttributeListing, pProbeIdentification, pTracedObjectSample);
	}

	@Override
	public void doOnStartTrace(int traceIndex, IStackElement element, ITransactionElement txe)
	{		
		InvocationData invocationData = (InvocationData)element;
		// Because this runs before the super call, the cursor is already set while the base class
		// processes the start.
		invocationData.setLastFrontendCursor(txe);				
		super.doOnStartTrace(traceIndex, element, txe);		
	}		
}
