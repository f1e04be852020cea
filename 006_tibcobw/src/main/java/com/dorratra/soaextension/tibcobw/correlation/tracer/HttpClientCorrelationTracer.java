/*
 * Handles outbound HTTP correlation by writing the current outgoing correlation id into a "CorID"
 * request header. When HTTP insertion is enabled, startTrace takes invocation argument 0 as the
 * exchange object, marks the next cross-process call as non-blocking, and adds the header through
 * a reflection helper. finishTrace decrements the correlation count through the parent only under
 * the same setting.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

public class HttpClientCorrelationTracer extends ClientCorrelationTracer
{
	public HttpClientCorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	public void ITracer_startTrace(int index, InvocationData idata)
	{
		try
		{
			if (TibcoBWUtils.correlationHTTPInsertionEnabled())
			{
				// Argument 0 is the object the header helper is invoked on, through a (String,
				// String) signature.
				Object oHttpMethodExchange = idata.getInvocationParameterAsObject(0);
				SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
				cache.markNextCrossProcessCallAsNonBlocking();

				// The id is taken in its stripped header form, the same form the HTTP server side
				// reads back from "CorID".
				String outgoingCorrelationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				TibcoReflectionCache.getMAddRequestHeader(oHttpMethodExchange, new Class[] { String.class, String.class }, new Object[] { "CorID", outgoingCorrelationString });

			}
		}
		catch (Exception t)
		{
			// Failures are logged with a stack trace and swallowed, so the traced call proceeds.
			fLogger.error("HttpClientCorrelationTracer::ITracer_startTrace:" + TibcoBWUtils.dumpStackTrace(t));

		}

		// Runs whether insertion happened, was disabled or failed. The inherited start is a no-op.
		super.ITracer_startTrace(index, idata);
	}

	public void ITracer_finishTrace(int index, InvocationData idata)
	{
		if (TibcoBWUtils.correlationHTTPInsertionEnabled())
		{
			// Reached only when insertion is enabled, so the count is decremented only under the
			// setting that governs startTrace.
			super.ITracer_finishTrace(index, idata);
		}
	}
}
