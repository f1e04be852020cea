/*
 * Runs on entry to a traced method that receives a transport context. It writes the outgoing
 * correlation id, plus any parameters gathered on the current thread, into that context's field
 * map so they travel with the request. The argument index of the context and its getFieldMap
 * method are found by reflection once and kept in static fields shared by all tracer instances.
 * After the base tracer starts its trace, the index is resolved, then the method, then the id is
 * put under ID_QUALIFIER, and finally the thread's parameters are copied and cleared.
 */
package com.dorratra.soaextension.tibcobw.transport.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Tracer to inject correlation ID from IS.
 */
public class RequestExecuterCreationTracer extends BlamePointTracer {

	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static final String GET_FIELD_MAP = "getFieldMap";
	private static final String TRANSPORT_CONTEXT_CLASS = "com.tibco.xml.soap.impl.transport.JakartaTransportContext";
	private IModuleFeedbackChannel log;
	// hard-coded module
	private static Module sModule = new Module("Tibco Request Executer Tracer");
	/**
	 * Argument index of the transport context, shared by all instances; it stays 0 until a scan
	 * finds a match.
	 */
	private static int transportContextPosition;
	private static boolean transportContextPositionFound = false;
	/**
	 * Looked up on the first call that sees a context object and reused afterwards; volatile so
	 * other threads see the cached Method once it is set.
	 */
	private static volatile Method getFieldMapMethod;
	public static final String ID_QUALIFIER = "WilyTraceID";
	
	
	private static void setTransportContextPosition(int transportContextPosition) {
		RequestExecuterCreationTracer.transportContextPosition = transportContextPosition;
	}
	
	

	private static void setTransportContextPositionFound(
			boolean transportContextPositionFound) {
		RequestExecuterCreationTracer.transportContextPositionFound = transportContextPositionFound;
	}
	
	private static Method getGetFieldMapMethod() {
		return getFieldMapMethod;
	}

	private static void setGetFieldMapMethod(Method getFieldMapMethod) {
		RequestExecuterCreationTracer.getFieldMapMethod = getFieldMapMethod;
	}
    /**
     * Constructor.
     * @param agent
     * @param attributeListing
     * @param probeIdentification
     * @param componentTracer
     */
    public RequestExecuterCreationTracer(IAgent agent, AttributeListing attributeListing,
    		ProbeIdentification probeIdentification, Object componentTracer) {
    	
    	super(agent, attributeListing, probeIdentification, componentTracer);
    	log = agent.IAgent_getModuleFeedback();
    }

    /**
     * This is called when a traced method is invoked.
     * @param tracerIndex
     * @param invocationData
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    	super.ITracer_startTrace(tracerIndex, invocationData);
    	Object jakartaTransportContextObject = null;
    	// The scan runs only until a matching argument is found, so later invocations just read
    	// the stored index.
    	if(!transportContextPositionFound) {
    		findTransportContextParameter(invocationData);
    	}
    	
		jakartaTransportContextObject = invocationData.getInvocationParameterAsObject(transportContextPosition);
    	
    	if (jakartaTransportContextObject != null) {
    		if(getGetFieldMapMethod() == null) {
	    		try {
					Method method = jakartaTransportContextObject.getClass().getMethod(GET_FIELD_MAP, EMPTY_CLASS_ARRAY);
					method.setAccessible(true);
					setGetFieldMapMethod(method);
				} catch (Exception e) {
					log.error(e);
					log.error(sModule, "Code Problem... extracting fieldmap failed");
					// Without the method there is no map to write into, so the trace goes on
					// without any injection.
					return;
				}
    		}
			String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			try {
				Map fieldMap = (Map) getFieldMapMethod.invoke(jakartaTransportContextObject, EMPTY_OBJECT_ARRAY);
				fieldMap.put(ID_QUALIFIER, correlationId);
				
				// Pass the parameters collected on this thread along with the request
				Map parameters = RequestParameterContainer.get();
				// An empty map means nothing was collected on this thread, so neither the copy nor
				// the reset happens.
				if (parameters != null && !parameters.isEmpty()) {
					if (getModuleFeedback().isDebugEnabled())
						getModuleFeedback().debug("Injecting in new Thread - CorrelationID: " 
								+ getComponentTracer().getCrossProcessDataCache().getCorrelationID() + 
								"; Parameters: " + parameters + "; Thread: " + Thread.currentThread().getId());
					// The thread's parameters join the correlation id in the same map. Resetting
					// afterwards gives the thread a new empty map, so the next request does not
					// carry them again.
					fieldMap.putAll(parameters);
					RequestParameterContainer.reset();
				}
			} catch (Exception e) {
				log.error(e);
				log.error(sModule, "Error at injecting correlationId");
				
			}
    	}
    }
	private void findTransportContextParameter(InvocationData data) {
		// Scans the arguments in order and keeps the first one whose runtime class name matches
		// exactly; subclasses do not match, and null arguments are skipped.
		for(int i = 0; i < data.getInvocationParameterCount(); i++) {
    		// Comparing by class name avoids a compile-time dependency on the transport class.
    		if(data.getInvocationParameterAsObject(i) != null && data.getInvocationParameterAsObject(i).getClass().getName().equals(TRANSPORT_CONTEXT_CLASS)) {
    			setTransportContextPosition(i);
    			setTransportContextPositionFound(true);
    			break;
    		}
   
    	}
		
	}
}
