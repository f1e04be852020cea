/*
 * When the traced call finishes, takes the returned object's field map through its getFieldMap
 * method and writes into it the namespace and operation that WebServiceDetectionTracer stored
 * earlier in RequestParameterContainer. ITracer_finishTrace hands the invocation data to
 * doOnEndTrace as the stack element, and doOnEndTrace casts it back. The values come from the
 * container that RequestParameterContainer.get() returns at that point, so the detection tracer's
 * start must already have filled it for real names to appear.
 */
package com.dorratra.soaextension.tibcobw.webservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.tibcobw.transport.tracer.RequestParameterContainer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

public class WebServiceSettingTracer extends ASingleInstanceTracerFactoryHC {

	public WebServiceSettingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The invocation data is passed as the stack element and its cursor as the transaction
		// element; doOnEndTrace relies on this to cast the stack element back to InvocationData.
		doOnEndTrace(tracerIndex, data, data.getCursor());
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// nothing needed
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	public void doOnStartTrace(int index, IStackElement stackElement, ITransactionElement transactionElement) {
		// nothing needed

	}

	/**
	 * write namespace and operation into the field map of the returned object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doOnEndTrace(int index, IStackElement stackElement, ITransactionElement transactionElement) {
		// A null return value fails at getClass inside the try below and is logged.
		Object returnValue = ((InvocationData) stackElement).getInvocationReturnValueAsObject();

		try {
			// Looked up on every call rather than cached; getMethod finds only public methods.
			Method getFieldMapMethod = returnValue.getClass().getMethod("getFieldMap");
			Map<String, String> fieldMap = (Map<String, String>) getFieldMapMethod.invoke(returnValue);

			String namespace = (String) RequestParameterContainer.get().get(WebServiceDetectionTracer.NAMESPACE);
			String operation = (String) RequestParameterContainer.get().get(WebServiceDetectionTracer.OPERATION);

			// If the detection tracer stored nothing, nulls are written; an error from the map is
			// caught and logged.
			fieldMap.put(WebServiceDetectionTracer.NAMESPACE, namespace);
			fieldMap.put(WebServiceDetectionTracer.OPERATION, operation);
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}

	/** {@inheritDoc} */
	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stackElement) {
	}

}
