/*
 * Reads a CorID header from an incoming HTTP invocation context and adopts it as the current
 * correlation ID. When the header is absent or empty, a fresh CorrelationId is created instead.
 * Does nothing when HTTP reading is disabled, and finish is the inherited empty hook.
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

public class HttpServerCorrelationTracer extends CorrelationTracer
{

	public HttpServerCorrelationTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
	}

	// Get correlation ID from header
	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
		try {
			if (!TibcoBWUtils.correlationHTTPReadEnabled()) return;

			boolean debugLocal = fLogger.isDebugEnabled();

			// The invocation context is the first parameter.
			Object invocationContext = invocationData.getInvocationParameterAsObject(0);

			Object headerString = TibcoReflectionCache.getM_getHeader(invocationContext, new Class[]{String.class},
					new Object[]{"CorID"});
			// Null and empty headers both take the no-header branch. Otherwise the single-argument
			// constructor is called only to set the correlation ID, and the object is discarded.
			if (headerString != null && !(headerString.equals(""))) {

				// if we received a correlation id from a client as a header, overwrite
				// the correlation id
				new CorrelationId(headerString.toString());

				SharedCrossProcessData crossProcessData = this.getComponentTracer().getCrossProcessDataCache();
				if (debugLocal) fLogger.debug(
						"HttpServerCorrelationTracer NBThreadTxn = " + crossProcessData.getStringParamIn("NBThreadTxn"));
			} else {
				if (debugLocal) fLogger.debug(
						"HttpServerCorrelationTracer ITracer_startTrace no header");
				// With no header, a plain CorrelationId is created and its outgoing form is logged
				// at debug level.
				CorrelationId corIdTmp = new CorrelationId();
				if (debugLocal) fLogger.debug(
						"HttpServerCorrelationTracer Correlation ID is: " + corIdTmp.getOutgoingCorrelationIdStrippedForHeader());
			}

		} catch (Throwable ex) {
			// Errors are logged without the exception or its stack trace.
			fLogger.error("HttpServerCorrelationTracer ITracer_startTrace exception ");
		}
	}
}
