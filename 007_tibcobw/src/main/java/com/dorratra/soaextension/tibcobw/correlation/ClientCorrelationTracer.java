/*
 * Base for outgoing-call correlation tracers: when a traced call finishes, it decrements the
 * correlation count through a fresh CorrelationId and logs the new count at debug level.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

public class ClientCorrelationTracer extends CorrelationTracer
{

	public ClientCorrelationTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
	}

	public void ITracer_finishTrace(int index, InvocationData invocationData)
	{
		//Decrement the correlation count associated with the called out (client) modules.
		CorrelationId corID = new CorrelationId();
		// The new CorrelationId is created only to reach the count; the object is not kept.
		int correlationCount = corID.decrementCorrelationCount();
		if (fLogger != null && fLogger.isDebugEnabled()) {
			fLogger.debug("ClientCorrelationTracer ITracer_finishTrace correlationCount=" +
			correlationCount);
		}
	}
}
