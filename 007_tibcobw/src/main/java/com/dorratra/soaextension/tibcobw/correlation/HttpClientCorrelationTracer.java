/*
 * Puts the current correlation ID into an outgoing HTTP request as a CorID header when HTTP
 * insertion is enabled. At finish it decrements the correlation count under the same setting.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

public class HttpClientCorrelationTracer extends ClientCorrelationTracer
{
	public HttpClientCorrelationTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
	}

	// Adds the correlation ID to the outgoing HTTP request header
	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
		try {
			if (TibcoBWUtils.correlationHTTPInsertionEnabled()) {

				// The request context is the first parameter.
				Object httpClient = invocationData.getInvocationParameterAsObject(0);
				
				SharedCrossProcessData crossProcessData = this.getComponentTracer().getCrossProcessDataCache();
				// Flags the coming cross-process call as non-blocking in the shared cross-process
				// data before the header is written.
				crossProcessData.markNextCrossProcessCallAsNonBlocking();
	
				// Add Introscope CCC to the HTTP request header
				CorrelationId corID = new CorrelationId();
				String correlationString = corID.getOutgoingCorrelationIdStrippedForHeader();
				// The header name "CorID" is the one HttpServerCorrelationTracer reads back on the
				// receiving side.
				TibcoReflectionCache.getM_addRequestHeader(httpClient , new Class[]{String.class, String.class},
						new Object[]{"CorID", correlationString});
			}
		} catch (Throwable thrw) {
			// Any failure, including a request object without the header method, is logged with
			// its stack trace and does not reach the traced call.
			fLogger.error("HttpClientCorrelationTracer::ITracer_startTrace:" +
					TibcoBWUtils.dumpStackTrace(thrw));
		}
		// Runs even when insertion is disabled or has failed; the inherited start hook is empty.
		super.ITracer_startTrace(index, invocationData);
	}

	public void ITracer_finishTrace(int index, InvocationData invocationData)
	{
		if (TibcoBWUtils.correlationHTTPInsertionEnabled()) super.ITracer_finishTrace(index, invocationData);
	}
}
