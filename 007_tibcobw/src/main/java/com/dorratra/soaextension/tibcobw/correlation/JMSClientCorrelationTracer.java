/*
 * Sets the current correlation ID as the CorID string property of an outgoing JMS message when JMS
 * insertion is enabled. At finish it decrements the correlation count under the same setting.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class JMSClientCorrelationTracer extends ClientCorrelationTracer
{

	public JMSClientCorrelationTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
	}

	// Add CCC to the JMS message
	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
		try {
			if (!TibcoBWUtils.correlationJMSInsertionEnabled()) return;
			
			// The message is the second parameter
			Object currentMessageObject = invocationData.getInvocationParameterAsObject(1);

			// A null message skips both the non-blocking mark and the property.
			if (currentMessageObject != null) {
				SharedCrossProcessData crossProcessData = this.getComponentTracer().getCrossProcessDataCache();
				crossProcessData.markNextCrossProcessCallAsNonBlocking();

				CorrelationId corID = new CorrelationId();
				String correlationString = corID.getOutgoingCorrelationIdStrippedForHeader();
				// A null outgoing ID leaves the message untouched, although the call has already
				// been marked non-blocking.
				if (correlationString != null) {
					Object args[] = new Object[]{"CorID", correlationString};
					Class classArray[] = new Class[]{String.class, String.class};
					// setStringProperty is looked up on the message's runtime class on every call
					// rather than cached.
					Method M_setObjectProperty = currentMessageObject.getClass().getMethod("setStringProperty", classArray);
					M_setObjectProperty.setAccessible(true);
					M_setObjectProperty.invoke(currentMessageObject, args);
				}
			}
		} catch (Throwable t) {
			// Reflection errors, such as a message class without setStringProperty, are logged
			// with the stack trace and not rethrown.
			fLogger.error("JMSClientCorrelationTracer ITracer_startTrace exception " + TibcoBWUtils.dumpStackTrace(t));
		}
	}

	public void ITracer_finishTrace(int index, InvocationData invocationData)
	{
		if (TibcoBWUtils.correlationJMSInsertionEnabled()) super.ITracer_finishTrace(index, invocationData);
	}
}
