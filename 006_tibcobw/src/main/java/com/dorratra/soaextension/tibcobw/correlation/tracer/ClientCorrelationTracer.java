/*
 * Base for outbound correlation tracers. On finish it decrements the correlation count through a
 * fresh CorrelationId and, when debug logging is on, logs the returned count. Start handling is
 * inherited from CorrelationTracer, where it does nothing.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

public class ClientCorrelationTracer extends CorrelationTracer
{
	public ClientCorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	public void ITracer_finishTrace(int index, InvocationData idata)
	{
		// The instance exists only to reach the count. The returned number is used solely for the
		// debug message.
		int count = (new CorrelationId()).decrementCorrelationCount();
		if (fLogger != null && fLogger.isDebugEnabled())
		{
			fLogger.debug("ClientCorrelationTracer ITracer_finishTrace correlationCount=" + count);
		}
	}
}
