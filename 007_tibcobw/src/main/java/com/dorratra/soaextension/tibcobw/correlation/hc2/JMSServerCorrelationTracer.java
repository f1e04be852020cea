/*
 * Continues a correlation id carried by an incoming JMS message, when JMS correlation reading is
 * enabled. The message is invocation parameter 1, and the id is read from its "CorID" property, or
 * else from "CorIDForSOAPInvocation". Without either, a new CorrelationId is created. With one, a
 * CorrelationId is built from it and, when MBBS is on, the front-end record moves from the cache's
 * previous id to its current id. Any Throwable is logged and swallowed, so the traced receive
 * keeps running.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

public class JMSServerCorrelationTracer extends CorrelationTracer
{
	public JMSServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		if (!TibcoBWUtils.correlationJMSReadEnabled())
			return;
		
		// The debug flag is read once so that every debug message in this call follows the same
		// setting.
		boolean debug = fLogger.isDebugEnabled();

		try
		{
			Object currentMessageObject = invocationData.getInvocationParameterAsObject(1);
			String CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject, new Class[]{String.class}, new Object[] { "CorID"});
			// A null value and an empty string both count as missing, so "" in "CorID" still falls
			// through to the second property.
			if (CorIDAsString == null || CorIDAsString.equals(""))
				// fall back to the alternative correlation property
				CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject, new Class[]{String.class}, new Object[] { "CorIDForSOAPInvocation"});
			
			if (CorIDAsString == null || CorIDAsString.equals(""))
			{
				if (debug)
					fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
				// no incoming id: start a fresh correlation id
				CorrelationId cid = new CorrelationId();				
			}
			else
			{
				// continue the correlation id carried by the message
				String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
				// The previous id is read before this constructor runs and the new id after it, so
				// updateFrontend gets the cache's id from both sides of this construction.
				CorrelationId cid = new CorrelationId(CorIDAsString, true);
				SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
				if (debug)
					fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = " + cache.getStringParamIn("NBThreadTxn") );
				if (TibcoBWUtils.isMBBSEnabled())
				{
					String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
					TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
				}
			}
		}
		catch (Throwable bomb)
		{
			// The stack trace is turned into text by TibcoBWUtils and added to the error message.
			fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception " + TibcoBWUtils.dumpStackTrace(bomb));
		}
	}
}
