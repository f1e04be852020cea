/*
 * Reads a field map from the traced request executor's transport context by reflection and uses it
 * to set up a correlation id, copy the service and operation names into the invocation data, and
 * attach session and sequence values as extra parameters. ITracer_startTrace first registers a
 * parameter callback that re-reads the map whenever parameters are requested. It then reads the
 * map itself, takes out four keys, and only after that calls the superclass start. The reflected
 * getFieldMap method is held in a static field that all instances share; finding the transport
 * context is left to WebServiceNameHelper.
 */
package com.dorratra.soaextension.tibcobw.webservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Outbound Tracer
 */
public class WebServiceConsumerTracer extends BackendTracer {
	private static final String SEQUENCE_NUMBER2 = "Sequence Number";
	private static final String SESSION_ID2 = "Session ID";
	public static final String OPT_NAME = "OptName";
	public static final String WSAP_NAME = "WSAPName";
	public static final String SEQUENCE_NUMBER = "SequenceNumber";
	public static final String SESSION_ID = "SessionID";
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final String GET_FIELD_MAP = "getFieldMap";
	/**
	 * Set on the first successful lookup and then reused for every transport context, so later
	 * contexts must be of a class on which the method resolved from the first context can be
	 * invoked.
	 */
	private static volatile Method getFieldMapMethod;
	private static Module sModule = new Module("Tibco WebService Consumer Tracer");
	private IModuleFeedbackChannel feedback;
	private static final WebServiceNameHelper webServiceNameHelper = new WebServiceNameHelper();

	public WebServiceConsumerTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,
			Object object) {
		super(agent, attributeListing, probeIdentification, object);
		feedback = agent.IAgent_getModuleFeedback();
	}

	public void ITracer_startTrace(int tracerIndex, final InvocationData data) {
		// the field map is added to the parameters whenever they are requested
		data.setParameterCallback(new IInvocationDataParameterCallback() {

			// Calls lookupMap again at each request, so the parameters reflect the map at that
			// moment; on any failure an empty map is merged and nothing is added.
			public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
				Map fieldMap = lookupMap(data);
				parameters.putAll(fieldMap);
			}
		});
		Map fieldMap = lookupMap(data);
		// The CorrelationId instance is not kept, so only what its constructor does takes effect.
		final String corId = (String) fieldMap.get("WilyTraceID");
		if (corId != null) {
			new CorrelationId(corId);
		} else {
			feedback.warn(sModule, "No correlation id found in inbound webservice request");
		}
		// The "unset" defaults only reach the debug message below; nothing is put into the
		// invocation data for a missing key.
		String wsapName="unset";
		String optName="unset";
		// copy the names into the invocation data
		if (fieldMap.containsKey(WSAP_NAME)) {
			wsapName=(String) fieldMap.get(WSAP_NAME);
			data.put(WSAP_NAME, fieldMap.get(WSAP_NAME));
		}
		if (fieldMap.containsKey(OPT_NAME)) {
			optName=(String) fieldMap.get(OPT_NAME);
			data.put(OPT_NAME, fieldMap.get(OPT_NAME));
		}
		if(getModuleFeedback().isDebugEnabled()){
			getModuleFeedback().debug("Reading in new Thread - CorrelationID: " + getComponentTracer().getCrossProcessDataCache().getCorrelationID() +
					"; wsapName: " + wsapName + 
					"; optName: " + optName);
		}
		
		// Read before the removals below, since those would discard the values; a missing key
		// yields null, which is passed on as the parameter value.
		String sessionID=(String) fieldMap.get(SESSION_ID);
		String sequenceNumber=(String) fieldMap.get(SEQUENCE_NUMBER);
		//remove so we don't get these on the transport transaction
		fieldMap.remove(WSAP_NAME);
		fieldMap.remove(SEQUENCE_NUMBER);
		fieldMap.remove(SESSION_ID);
		fieldMap.remove(OPT_NAME);
		// The superclass start runs after the four keys are removed, and the extra parameters are
		// added only after it has run.
		super.ITracer_startTrace(tracerIndex, data);
		getComponentTracer().addExtraParameter(SESSION_ID2, sessionID);
		getComponentTracer().addExtraParameter(SEQUENCE_NUMBER2, sequenceNumber);
	}

	/**
	 * Obtain the fieldMap from the transport context of the invocation object
	 */
	private Map lookupMap(InvocationData data) {
		// Any exception, such as a missing method or a failed cast, is logged and turns into an
		// empty map, as does a null transport context, so callers never receive null.
		try {
			Object requestExecutor = data.getInvocationObject();
			Object transportContext = webServiceNameHelper.analyzeTransportContext(requestExecutor, feedback);
			if (transportContext != null) {
				// Two threads may both resolve the method here; whichever stores last is used, and
				// both hold the same method.
				if (getFieldMapMethod == null) {
					Method method = transportContext.getClass().getMethod(GET_FIELD_MAP, EMPTYCLASSARRAY);
					method.setAccessible(true);
					getFieldMapMethod = method;
				}
				feedback.debug(sModule, "LookupMap returned " + transportContext + " field is " + getFieldMapMethod);
				// The result is cast to Map; a value of any other type throws, and the error is
				// reported by the catch below.
				return (Map) getFieldMapMethod.invoke(transportContext, EMPTYOBJECTARRAY);
			}
		} catch (Exception e) {
			feedback.error(e);
			feedback.error(sModule, "Error with code injection - Version change???");
		}
		return new HashMap();
	}

}
