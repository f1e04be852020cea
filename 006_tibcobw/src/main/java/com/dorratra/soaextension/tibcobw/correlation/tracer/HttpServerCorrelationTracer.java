/*
 * Handles inbound HTTP correlation. When HTTP reading is enabled, it reads a "CorID" header from
 * invocation argument 0 through a reflection helper. A non-empty value is passed to a
 * CorrelationId constructor. Otherwise a fresh CorrelationId is constructed, and its id is only
 * logged. In both cases the instance is discarded, so only constructor side effects matter.
 * Exceptions are logged without a stack trace and not rethrown, and finishTrace is inherited and
 * does nothing.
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

public class HttpServerCorrelationTracer extends CorrelationTracer
{

	public HttpServerCorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	public void ITracer_startTrace(int index, InvocationData idata)
	{
		try
		{
			if (TibcoBWUtils.correlationHTTPReadEnabled())
			{
				boolean debugEnabled = fLogger.isDebugEnabled();
				Object corrIDTmp = null;
				Object oHttpServletRequest = idata.getInvocationParameterAsObject(0);

				Object args[] = new Object[] { "CorID" };
				// The header getter is called reflectively with a single String parameter, on
				// argument 0 of the instrumented method.
				corrIDTmp = TibcoReflectionCache.getMGetHeader(oHttpServletRequest, new Class[] { String.class }, args);

				// A null header and an empty one both go to the else branch. equals("") works
				// whatever type the helper returns.
				if (corrIDTmp != null && !corrIDTmp.equals(""))
				{
					new CorrelationId(corrIDTmp.toString());

					// In this branch the cache is fetched only for the debug output.
					SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();

					if (debugEnabled)
					{
						fLogger.debug("HttpServerCorrelationTracer NBThreadTxn = " + cache.getStringParamIn("NBThreadTxn") );
					}

				}
				else
				{
					if (debugEnabled)
					{
						fLogger.debug("HttpServerCorrelationTracer ITracer_startTrace no header");
					}

					// Constructed even when debug is off; its id is read only when debug logging
					// is enabled.
					CorrelationId corIdTmp = new CorrelationId();
					if (debugEnabled)
					{
						fLogger.debug("HttpServerCorrelationTracer Correlation ID is: " +
								corIdTmp.getOutgoingCorrelationIdStrippedForHeader() );
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs only a fixed message, not the exception itself.
			fLogger.error("HttpServerCorrelationTracer ITracer_startTrace exception ");
		}
	}
}
