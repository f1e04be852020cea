package com.dorratra.soaextension.tibcobw.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class QueueReceiveCorrelationTracer extends BlamePointTracer {

	private static Method getPropertyMethod;

	private static Method getGetPropertyMethod() {
		return getPropertyMethod;
	}

	private static void setGetPropertyMethod(Method getPropertyMethod) {
		QueueReceiveCorrelationTracer.getPropertyMethod = getPropertyMethod;
	}

	private static final Class[] STRINGCLASSARRAY = new Class[] { String.class };
	private IModuleFeedbackChannel log;
	private static final String GET_STRING_PROPERTY = "getStringProperty";

	public QueueReceiveCorrelationTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

		this.log = agent.IAgent_getModuleFeedback();

	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The message is the return value of the traced call, so it is read only when a result is
		// available.
		if (data.hasMethodResultAvailable()) {
			Object messageObject = data.getInvocationReturnValueAsObject();

			if (messageObject != null) {
				// The property accessor is looked up and cached, and looked up again when the
				// cached one does not belong to this message's class
				if (getGetPropertyMethod() == null
						|| !getGetPropertyMethod().getDeclaringClass().isInstance(messageObject)) {
					try {
						// Resolved from this message's class and reused for later messages of a
						// compatible class in all instances.
						setGetPropertyMethod(messageObject.getClass().getMethod(GET_STRING_PROPERTY, STRINGCLASSARRAY));
						getPropertyMethod.setAccessible(true);
					} catch (Exception e) {
						this.log.error(e);
						this.log.error("Error in correlation");
					}
				}

				if (!readCorrelation(messageObject, "CorID")) {
					ifNotReadCorrelation(messageObject);
				}

			}
		}
		// The parent finish runs after the correlation read, whether or not a message was found.
		super.ITracer_finishTrace(tracerIndex, data);
	}

	private void ifNotReadCorrelation(Object messageObject) {
		boolean result = readCorrelation(messageObject, "CorIDForSOAPInvocation");
		if (!result) {
			getAgent().IAgent_getModuleFeedback().warn(
					"No correlation ID found in inbound queue messge - QueueReceiveCorrelation");
		}
	}

	private boolean readCorrelation(Object messageObject, String correlationVariable) {
		try {
			// A null cached method or one not applicable to the message throws here. The error is
			// logged and the read counts as not found.
			String uniqueId = (String) getPropertyMethod.invoke(messageObject, correlationVariable);
			if (uniqueId == null || uniqueId.trim().equals("")) {
				return false;
			} else {
				// Returns true for any non-blank value. The CorrelationId built from it is not
				// stored here.
				new CorrelationId(uniqueId);
				return true;
			}
		} catch (Exception e) {
			this.log.error(e);
			this.log.error("Error in correlation");
			return false;
		}
	}
}
