/*
 * Handles inbound JMS correlation. When JMS reading is enabled, it reads the "CorID" object
 * property from invocation argument 1, and falls back to "CorIDForSOAPInvocation" when that is
 * null or empty. A value found this way is passed, together with true, to a CorrelationId
 * constructor. If MBBS is enabled, the cache's correlation id from before and after that
 * construction is passed to TibcoMBBSUtil.updateFrontend. Errors are logged with a stack trace and
 * swallowed, and finishTrace is inherited and does nothing.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

public class JMSServerCorrelationTracer extends CorrelationTracer
{
	public JMSServerCorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	public void ITracer_startTrace(int index, InvocationData idata)
	{
		// Returns before touching the message when reading is disabled.
		if (!TibcoBWUtils.correlationJMSReadEnabled())
		{
			return;
		}

		boolean debugEnabled = fLogger.isDebugEnabled();
		try
		{
			Object currentMessageObject = idata.getInvocationParameterAsObject(1);

			// The result is cast to String, so a property of another type throws
			// ClassCastException, which the catch below logs.
			String corIDAsString = (String) TibcoReflectionCache.getMGetObjectProperty(currentMessageObject, new Class[] { String.class }, new Object[] { "CorID" });
			if (corIDAsString == null || corIDAsString.equals(""))
			{
				// If the fallback is also null or empty, only the debug message below is emitted.
				corIDAsString = (String)TibcoReflectionCache.getMGetObjectProperty( currentMessageObject, new Class[] { String.class }, new Object[] { "CorIDForSOAPInvocation" });
			}
			if (corIDAsString != null && ! corIDAsString.equals(""))
			{
				// Captured before the new CorrelationId is built, so the id from before and the id
				// from after can both be handed to updateFrontend.
				String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
				// The instance is discarded; the cache's correlation id is read again below, after
				// construction.
				new CorrelationId(corIDAsString,true);
				SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();

				if (debugEnabled)
				{
					fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = " + cache.getStringParamIn("NBThreadTxn") );
				}
				if (TibcoBWUtils.isMBBSEnabled())
				{
					String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
					// Called only when an id was found in the message and MBBS is enabled.
					TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
				}
			}
			else if (debugEnabled)
			{
				fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
			}
		}
		catch (Exception t)
		{
			fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception " + TibcoBWUtils.dumpStackTrace(t));
		}
	}
}
