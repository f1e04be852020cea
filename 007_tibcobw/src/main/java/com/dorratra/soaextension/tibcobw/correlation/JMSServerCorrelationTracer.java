/*
 * Reads a correlation ID from an incoming JMS message and adopts it as the current ID, trying the
 * CorID property first and CorIDForSOAPInvocation second. With neither present, a fresh
 * CorrelationId is created. When the multi-boundary blame stack feature is enabled, the previous
 * and adopted IDs are passed to it. Does nothing when JMS reading is disabled.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;

public class JMSServerCorrelationTracer extends CorrelationTracer
{
	public JMSServerCorrelationTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
	}

	// Get correlation ID from JMS message
	// Set ComponentCorrelation cache for Server
	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
		if (!TibcoBWUtils.correlationJMSReadEnabled()) return;
		boolean debugLocal = fLogger.isDebugEnabled();
		try {
			// The current JMS message is the second parameter
			Object currentMessageObject = invocationData.getInvocationParameterAsObject(1);

			// prefer the regular correlation property, fall back to the SOAP one
			String CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject, new Class[]{String.class},
					new Object[]{"CorID"});
			// A null or empty CorID falls back to the SOAP property. A property value that is not
			// a String fails the cast and goes to the catch at the end.
			if (CorIDAsString == null || CorIDAsString.equals("")) {
				CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject, new Class[]{String.class},
						new Object[]{"CorIDForSOAPInvocation"});
			}
			// Reached when both properties are null or empty.
			if (CorIDAsString == null || CorIDAsString.equals("")) {
				// No correlation id in JMS message.
				if (debugLocal) fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
				new CorrelationId();
			} else {
				// Read before the incoming ID is adopted, so prevCorID keeps the ID in effect
				// before this message. The two-argument constructor that follows is called only
				// for its effect of setting the new ID.
				String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();

				// adopt the incoming correlation ID
				new CorrelationId(CorIDAsString, true);

				SharedCrossProcessData scpd = getComponentTracer().getCrossProcessDataCache();
				if (debugLocal) fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = " + scpd.getStringParamIn("NBThreadTxn"));

				// relay correlation ID to blame stack feature
				if (TibcoBWUtils.isMBBSEnabled()) {
					// Read again after adoption to get the ID now in the cache.
					String newCorID =
							getComponentTracer().getCrossProcessDataCache().getCorrelationID();
					MultiBoundaryBlameStackFeature blameStackFeature =
							(MultiBoundaryBlameStackFeature) MultiBoundaryBlameStackFeature.instance.get();
					blameStackFeature.updateCorrelationInfo(prevCorID, newCorID);
				}
			}
		} catch (Throwable t) {
			fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception " +
					TibcoBWUtils.dumpStackTrace(t));
		}
	}
}
