/*
 * Fills placeholders in an outbound web-service component name. {URI} comes from
 * WebServiceNameHelper, {WSAPandOptName} from the WSAPName and OptName invocation entries, and
 * {namespace} and {operation} from a field map reached through the invoked object's transport
 * context. Each step runs only when its placeholder is present and uses undefined for a missing
 * value. Every colon then becomes a hyphen.
 */
package com.dorratra.soaextension.tibcobw.webservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WebServiceBackendNameFormatter implements INameFormatter {
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final String GET_FIELD_MAP = "getFieldMap";
	private static final String UNDEFINED = "undefined";
	private static final String URI2 = "{URI}";
	/**
	 * One helper is shared by all formatter instances.
	 */
	private static final WebServiceNameHelper webServiceNameHelper = new WebServiceNameHelper();
	private IModuleFeedbackChannel feedback;
	private static Module sModule = new Module("Tibco WebService Consumer Tracer");
	private static final String WSA_PAND_OPT_NAME = "{WSAPandOptName}";
	private static final String WSA_PAND_OPT_NAME2 = "|{WSAPandOptName}";
	private static final String STRING = "|";
	private static final String NAMESPACE = "{namespace}";
	private static final String OPERATION = "{operation}";
	private final IAgent agent;
	
	/**
	 * Looked up on the first context's class and reused for all later calls; volatile so other
	 * threads see the stored Method.
	 */
	private static volatile Method getFieldMapMethod;

	public WebServiceBackendNameFormatter(IAgent agent) {
		this.agent = agent;
		feedback = agent.IAgent_getModuleFeedback();
	}

	public String INameFormatter_format(String componentName,
			InvocationData invocationData) {
		// Remains undefined when the name has no {URI} or the helper throws. The debug line below
		// also uses this value.
		String uri = UNDEFINED;
		if (componentName.contains(URI2)) {
			
			try {
				uri = webServiceNameHelper.calculateURIWebService(invocationData, feedback);
				
			} catch (Exception e) {
				feedback.error(e);
				feedback.error(sModule, "Error in calculating WebService Consumer Name for Backend metric");
			}

			componentName = componentName.replace(URI2, uri);
		}
		Object wsapName = invocationData.get("WSAPName");
		Object optName = invocationData.get("OptName");
		if (componentName.contains(WSA_PAND_OPT_NAME)){
			if (feedback.isDebugEnabled()){
				feedback.debug("Creating component name with CorrelationID: " + agent.IAgent_getComponentTracer().getCrossProcessDataCache().getCorrelationID() + 
						"; wsapName: " + wsapName + "; optName: " + optName + " for URI: " + uri);
			}
			// Example: OrderService and getOrder turn "X|{WSAPandOptName}" into
			// "X|OrderService|getOrder". If either is null, "|{WSAPandOptName}" is removed to give
			// "X"; a placeholder without the leading pipe is left as is.
			if (wsapName != null && optName != null){
				componentName = componentName.replace(WSA_PAND_OPT_NAME, wsapName + STRING + optName);
			} else {
				componentName = componentName.replace(WSA_PAND_OPT_NAME2, "");
			}
			
		}
		
		//Analyze namespace and operation
		if (componentName.contains(NAMESPACE) || componentName.contains(OPERATION)){
			
			try {
				// lookupMap returns an empty map rather than null when no context is found or
				// reflection fails, so both placeholders then become undefined.
				Map fieldMap = lookupMap(invocationData);
				if(fieldMap == null){
					feedback.error("Error in instrumentation. No fieldmap available");
				}
				
				if(componentName.contains(NAMESPACE)){
					Object namespace = fieldMap.get("namespace");
					String namespaceString;
					if (namespace != null){
						// A non-String value makes this cast throw. The catch below logs it and
						// leaves any placeholders not yet replaced.
						namespaceString = (String) namespace;
					} else {
						namespaceString = UNDEFINED;
					}
					componentName = componentName.replace(NAMESPACE, namespaceString);
				} 
				
				if(componentName.contains(OPERATION)){
					Object operation = fieldMap.get("operation");
					String operationString;
					if (operation != null){
						operationString = (String) operation;
					} else {
						operationString = UNDEFINED;
					}
					componentName = componentName.replace(OPERATION, operationString);
				} 

					
				
			} catch (Exception ex){
				agent.IAgent_getModuleFeedback().error("Error analyzing namespace and operation");
				agent.IAgent_getModuleFeedback().error(ex);
			}
		}
		//namespace replacement for webservice
		componentName = componentName.replaceAll(":", "-");
		return componentName;
	}

	
	
	/**
	 * Takes the invoked object, asks the helper for its transport context, and calls getFieldMap
	 * on that context. Returns a new empty HashMap when there is no context or the reflection
	 * throws.
	 */
	private Map lookupMap(InvocationData data) {
		try{
			Object requestExecutor = data.getInvocationObject();
			Object transportContext = webServiceNameHelper.analyzeTransportContext(requestExecutor, feedback);		
			if(transportContext != null){
				if(getFieldMapMethod == null){
					Method method = transportContext.getClass().getMethod(GET_FIELD_MAP, EMPTYCLASSARRAY);
					method.setAccessible(true);
					getFieldMapMethod = method;
				}
				return (Map) getFieldMapMethod.invoke(transportContext, EMPTYOBJECTARRAY);
			}
		}catch(Exception e){
			feedback.error(e);
			feedback.error(sModule, "Error with code injection - Version change???");
		}
		
		return new HashMap();
	}

}
