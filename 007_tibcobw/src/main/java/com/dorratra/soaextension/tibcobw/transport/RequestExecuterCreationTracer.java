/*
 * On start, finds the argument whose class is the transport context and gets its field map by
 * reflection. It writes the outgoing correlation id into that map under IDQualifier, along with
 * any pending request parameters. The argument position and the getFieldMap Method are static
 * fields shared by all instances, filled on first success and reused afterwards. Pending
 * parameters come from RequestParameterContainer and are reset once copied, so each batch is
 * injected only once.
 */
package com.dorratra.soaextension.tibcobw.transport;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.transport.tracer.RequestParameterContainer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

public class RequestExecuterCreationTracer extends BlamePointTracer {
	/**
	 * Zero-length argument and parameter-type arrays, reused for each reflective call to the
	 * no-argument getFieldMap.
	 */
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	
	
	private static final String GET_FIELD_MAP = "getFieldMap";
	
	/**
	 * Matched by exact runtime class name, so a subclass of this class is not recognised as the
	 * transport context.
	 */
	private static final String TRANSPORT_CONTEXT_CLASS = "com.tibco.xml.soap.impl.transport.JakartaTransportContext";
	private IModuleFeedbackChannel log;
	private static Module sModule = new Module("Tibco Request Executer Tracer");

	/**
	 * Stays at its default 0 until a match is found. While transportContextPositionFound is false,
	 * every start searches again.
	 */
	private static int transportContextPosition;
	private static boolean transportContextPositionFound = false;
	/**
	 * volatile so a Method stored by one thread is seen fully by other threads reading the field.
	 */
	private static volatile Method getFieldMapMethod;
	
	public static final String IDQualifier = "WilyTraceID";
	
	public RequestExecuterCreationTracer(IAgent agent,
			AttributeListing attributeListing, ProbeIdentification probeIdent,
			Object object) {
		super(agent, attributeListing, probeIdent, object);
		this.log = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationdata) {
		super.ITracer_startTrace(tracerIndex, invocationdata);
		Object jakartaTransportContextObject = null;
		if(!transportContextPositionFound) findTransportContextParameter(invocationdata);
		jakartaTransportContextObject = invocationdata.getInvocationParameterAsObject(transportContextPosition);
	
		if(jakartaTransportContextObject != null){
			
			// If the lookup fails, the method returns without injecting anything. The field stays
			// null, so the next start tries the lookup again.
			if(getFieldMapMethod == null){
				try {
					Method method = jakartaTransportContextObject.getClass().
						getMethod(GET_FIELD_MAP, EMPTY_CLASS_ARRAY);
						// setAccessible lets invoke succeed even when the runtime class itself is
						// not public.
						method.setAccessible(true);
						getFieldMapMethod = method;
				} catch (Exception e) {
					log.error(e);
					log.error(sModule, "Code Problem... extracting fieldmap failed");
					return;
				}
			}

			// Grab trace info from this request for use in generating new request, if necessary
			String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			
			// Put the outgoing correlation id and any pending request parameters into the field map
			try{
				Map fieldMap = (Map) getFieldMapMethod.invoke(jakartaTransportContextObject, EMPTY_OBJECT_ARRAY);
				// Map.put replaces any correlation id already stored under IDQualifier.
				fieldMap.put(IDQualifier, correlationId);
				
				Map parameters = RequestParameterContainer.get();
				
				// Nothing is copied or reset when the container returns null or an empty map.
				if(parameters != null && !parameters.isEmpty()){
					if(getModuleFeedback().isDebugEnabled()){
						getModuleFeedback().debug("Injecting in new Thread - CorrelationID: " + getComponentTracer().getCrossProcessDataCache().getCorrelationID() + 
								"; Parameters: " + parameters + "; Thread: " + Thread.currentThread().getId());
					}
					fieldMap.putAll(parameters);
					// Reset only after putAll succeeds. If putAll throws, the parameters stay
					// pending for a later request.
					RequestParameterContainer.reset();
				}
					
					
			}catch(Exception e){
				log.error(e);
				log.error(sModule, "Error at injecting correlationId");
			}
			
		}
		
	}

	/**
	 * Scans the arguments in order, skipping nulls, and caches the index of the first one whose
	 * class name equals TRANSPORT_CONTEXT_CLASS. If none matches, nothing is cached.
	 */
	private void findTransportContextParameter(InvocationData data) {
		for(int i = 0;i < data.getInvocationParameterCount();i++){
			if(data.getInvocationParameterAsObject(i) != null && data.getInvocationParameterAsObject(i).getClass().getName().equals(TRANSPORT_CONTEXT_CLASS)){
				transportContextPosition = i;
				transportContextPositionFound = true;
				break;
			}
		}
		
	}

	

}
