/*
 * Handles outbound JMS correlation by writing the outgoing correlation id into a "CorID" string
 * property of the message. With JMS insertion enabled and a non-null message as invocation
 * argument 1, it marks the next cross-process call as non-blocking and gets the stripped outgoing
 * id. It then calls setStringProperty on the message by reflection. finishTrace decrements the
 * correlation count through the parent only under the same setting. Errors are logged with a stack
 * trace and swallowed, and the inherited no-op start is not called.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class JMSClientCorrelationTracer extends ClientCorrelationTracer
{
	public JMSClientCorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	public void ITracer_startTrace(int index, InvocationData idata)
	{
		try
		{
			if (TibcoBWUtils.correlationJMSInsertionEnabled())
			{
				// Argument 1 of the instrumented method is the message. A null message skips
				// everything, including marking the call non-blocking.
				Object currentMessageObject = idata.getInvocationParameterAsObject(1);
				if (currentMessageObject != null)
				{
					SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
					cache.markNextCrossProcessCallAsNonBlocking();
					String correlationString = new CorrelationId()
							.getOutgoingCorrelationIdStrippedForHeader();
					// A null id leaves the message untouched.
					if (correlationString != null)
					{
						// The method is looked up on every call. getMethod finds only public
						// methods, and setAccessible lets invoke succeed when the message's
						// concrete class is not itself public.
						Method mSetObjectProperty = currentMessageObject.getClass().getMethod("setStringProperty", new Class[] { String.class, String.class });
						mSetObjectProperty.setAccessible(true);
						// The property name matches the first one JMSServerCorrelationTracer reads
						// on the receiving side.
						Object args[] = new Object[] { "CorID", correlationString };
						mSetObjectProperty.invoke(currentMessageObject, args);

					}
				}

			}

		}
		catch (Exception t)
		{
			fLogger.error("JMSClientCorrelationTracer ITracer_startTrace exception "+ TibcoBWUtils.dumpStackTrace(t));
		}

	}

	public void ITracer_finishTrace(int index, InvocationData idata)
	{
		if (TibcoBWUtils.correlationJMSInsertionEnabled())
		{
			// Reached only under the insertion setting, matching startTrace.
			super.ITracer_finishTrace(index, idata);
		}
	}

}
