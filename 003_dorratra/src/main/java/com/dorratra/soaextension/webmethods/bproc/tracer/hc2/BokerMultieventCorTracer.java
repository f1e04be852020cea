/*
 * Stamps outgoing messaging events with the current outgoing correlation id when a traced call
 * starts. ITracer_startTrace takes the call's second argument as an array of event objects and
 * passes each to insertCorIdInEvent. That method reaches through reflection into each event's
 * "native_event" object and writes the id into its "CorID" field. Reflection failures are reported
 * at debug level through the agent's feedback channel and do not stop the traced call. The finish
 * and transaction hooks are left empty.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class BokerMultieventCorTracer  extends ASingleInstanceTracerFactoryHC{

	/**
	 * Taken from the agent in the constructor and used only to report reflection failures.
	 */
	IModuleFeedbackChannel iModuleFeedbackChannel;

	public BokerMultieventCorTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
		iModuleFeedbackChannel = agent.IAgent_getModuleFeedback();
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int idx, IStackElement data) {
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

		// Parameter index 1 is the second argument of the traced call.
		Object brokerEvents[]= (Object[]) invocationData.getInvocationParameterAsObject(1);

		  // A null array means there is nothing to stamp, so the call passes through untouched.
		  if(brokerEvents!=null) {

				  for (Object brokerEvent : brokerEvents){
					  insertCorIdInEvent(brokerEvent);
				  }

		  	}

	}

	// Stores the outgoing correlation id in the event's native "CorID" field
	private void insertCorIdInEvent(Object brokerEvent){
		// Null entries in the array are skipped.
		if(brokerEvent!=null){
			// The id is obtained again for each non-null event rather than once per call.
			final String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			try {
				Object nativeEvent = ReflectionUtils.getFieldValueOfObject(brokerEvent.getClass(), brokerEvent, "native_event");
				// setField is looked up by its exact parameter types (String, short, Object,
				// boolean), so the argument values must match those types.
				ReflectionUtils.invokeMethodOnObject(nativeEvent, "setField", new Class[]{String.class, short.class, Object.class, boolean.class}, new Object[]{"CorID", (short)66, cacheCorrelationId, true});
			}
			catch (Exception e) {
				// Each event has its own try block, so one failing event does not stop the later
				// events from being stamped.
				iModuleFeedbackChannel.debug(e);
			}
		}

	}

	/**
	 * Nothing is done here because the stamping happens in ITracer_startTrace, before the traced
	 * call runs.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Always returns false, so this tracer never reports itself as shut off.
		return false;
	}

	@Override
	public void doOnStartTrace(int idx, IStackElement data, ITransactionElement parseResult) {

	}

	@Override
	public void doOnEndTrace(int idx, IStackElement data, ITransactionElement toEnd) {

	}
}
