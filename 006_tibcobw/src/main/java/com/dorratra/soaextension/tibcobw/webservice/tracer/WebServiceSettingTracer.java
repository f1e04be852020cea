/*
 * Copies the namespace and operation name held in the request parameter container into the field
 * map of the object returned by the traced method. Only the finish hook does any work: it passes
 * the invocation data itself as the stack element to doOnEndTrace. doOnEndTrace casts it back,
 * calls getFieldMap on the return value by reflection, and puts both values under
 * WebServiceDetectionTracer's keys. Any failure, including a null return value, is caught and
 * reported to module feedback.
 */
package com.dorratra.soaextension.tibcobw.webservice.tracer;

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

	public WebServiceSettingTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object object) {
		super(agent, attributeListing, probeIdentification, object);
	}

	public void ITracer_finishTrace(int methodIndex, InvocationData traces) {
		// Passes traces both as the stack element and as the transaction element; doOnEndTrace
		// casts the stack element back to InvocationData.
		doOnEndTrace(methodIndex, traces, traces.getCursor());
	}

	public void ITracer_startTrace(int methodIndex, InvocationData traces) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int methodIndex, IStackElement element) {
	}

	public void doOnEndTrace(int methodIndex, IStackElement stackElement, ITransactionElement cas) {
		
		Object object = ((InvocationData)stackElement).getInvocationReturnValueAsObject();
		try {
			// Looked up on every call and not cached, so each return value's own class is used.
			Method getFieldMapMethod = object.getClass().getMethod("getFieldMap");
			Map fieldMap = (Map)getFieldMapMethod.invoke(object);
			
			//get the data placed by the service detection tracer...
			
			String namespace = (String)RequestParameterContainer.get().get(WebServiceDetectionTracer.NAMESPACE);
			String operation = (String)RequestParameterContainer.get().get(WebServiceDetectionTracer.OPERATION);
			
			// put it into the object's field map
			
			fieldMap.put(WebServiceDetectionTracer.NAMESPACE, namespace);
			fieldMap.put(WebServiceDetectionTracer.OPERATION, operation);
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
		
	}

	public void doOnStartTrace(int methodIndex, IStackElement stackElement, ITransactionElement cas) {
	}
}
