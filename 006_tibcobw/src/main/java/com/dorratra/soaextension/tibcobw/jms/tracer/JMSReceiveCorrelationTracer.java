/*
 * Traces a JMS receive as a blame point and, when JMS correlation reading is enabled, picks up an
 * inbound correlation ID. It tags the component trace with the component name as "Normalized URL"
 * and marks the URL tracing context, then gets the message through the first argument's getMessage
 * method. The string property "CorID" is read first and "CorIDForSOAPInvocation" only if that
 * yields nothing; a warning is logged when neither has a value.
 */
package com.dorratra.soaextension.tibcobw.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class JMSReceiveCorrelationTracer extends BlamePointTracer {

	private static final Class[] STRINGCLASSARRAY = new Class[] { String.class };
	private static final String GET_STRING_PROPERTY = "getStringProperty";
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final String GET_MESSAGE = "getMessage";
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private IModuleFeedbackChannel log;

	private static final Module sModule = new Module("Tibco JMS Receive Tracer");

	public JMSReceiveCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

		this.log = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		super.ITracer_startTrace(tracerIndex, data);

		getComponentTracer().addExtraParameter("Normalized URL", data.getComponentName());
		getComponentTracer().setInURLTracingContext();

		// When correlation reading is disabled, only the tagging above is done.
		if (TibcoBWUtils.correlationJMSReadEnabled()) {
			Object eventContext = data.getInvocationParameterAsObject(0);

			Object messageObject = null;

			// The message is obtained from the event context via reflection
			try {
				Method getMessageMethod = eventContext.getClass().getMethod(GET_MESSAGE, EMPTYCLASSARRAY);
				getMessageMethod.setAccessible(true);
				messageObject = getMessageMethod.invoke(eventContext, EMPTYOBJECTARRAY);
			} catch (Exception e) {
				this.log.error(e);
				this.log.error(sModule, "Error in addon jms correlation");
			}
			// This is null both when getMessage returned null and when the reflective call failed,
			// and the trace goes on without correlation.
			if (messageObject == null) {
				this.log.debug("No message Object found by JMS receive");
				return;
			}

			// Try the primary correlation property first, then the fallback one
			if (!readCorrelation(messageObject, "CorID")) {
				boolean result = readCorrelation(messageObject, "CorIDForSOAPInvocation");
				if (!result) {
					getAgent().IAgent_getModuleFeedback()
							.warn("No correlation ID found in inbound JMS message - JMS Receive Correlation");
				}
			}
		}
	}

	/**
	 * Looks up getStringProperty on the message's runtime class on every call. Returns true only
	 * for a value with non-whitespace content; null, "" or "  " give false.
	 */
	private boolean readCorrelation(Object messageObject, String correlationKey) {
		try {
			Method getPropertyMethod = messageObject.getClass().getMethod(GET_STRING_PROPERTY, STRINGCLASSARRAY);
			getPropertyMethod.setAccessible(true);
			String uniqueId = (String) getPropertyMethod.invoke(messageObject,
					new Object[] { correlationKey });
			if (uniqueId == null || uniqueId.trim().equals("")) {
				return false;
			} else {
				new CorrelationId(uniqueId);
				return true;
			}
		} catch (Exception e) {
			this.log.error(e);
			this.log.error(sModule, "Error in addon jms correlation");
			return false;
		}
	}
}
