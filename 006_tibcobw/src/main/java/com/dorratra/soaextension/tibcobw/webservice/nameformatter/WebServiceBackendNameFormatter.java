/*
 * Builds backend (web service consumer) metric names by filling the placeholders "{URI}",
 * "{WSAPandOptName}", "{namespace}" and "{operation}", then turning every colon into a hyphen. The
 * URI and transport context come from the shared WebServiceNameHelper. Namespace and operation are
 * read from a field map that the transport context returns through a cached reflected getFieldMap
 * method. Lookup failures are logged and replaced by "undefined" or an empty segment rather than
 * thrown.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the operation name for an invoked Webservice
 */
public class WebServiceBackendNameFormatter implements INameFormatter {

    private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final String GET_FIELD_MAP = "getFieldMap";
    private static final String UNDEFINED = "undefined";
    private static final String URI2 = "{URI}";
    /**
     * One static helper is shared by all instances.
     */
    private static final WebServiceNameHelper webServiceNameHelper = new WebServiceNameHelper();

	private IModuleFeedbackChannel feedback;
    private static Module sModule = new Module( "Tibco WebService Consumer Tracer" );
    private static final String WSA_PAND_OPT_NAME= "{WSAPandOptName}";
    private static final String WSA_PAND_OPT_NAME2= "|{WSAPandOptName}";   
    private static final String STRING= "|";
    private static final String NAMESPACE = "{namespace}";
    private static final String OPERATION = "{operation}";
    
    private final IAgent agent;
    
    /**
     * Resolved from the first transport context's class seen and shared by every instance and
     * thread.
     */
    private static volatile Method getFieldMapMethod;
    
	private static Method getGetFieldMapMethod() {
		return getFieldMapMethod;
	}

	private static void setGetFieldMapMethod(Method getFieldMapMethod) {
		WebServiceBackendNameFormatter.getFieldMapMethod = getFieldMapMethod;
	}
    
    
	/**
	 * The agent must not be null, since its feedback channel is read here.
	 */
	public WebServiceBackendNameFormatter(IAgent agent) {
		this.agent = agent;
		feedback = agent.IAgent_getModuleFeedback();
	}

	public String INameFormatter_format(String componentName, InvocationData invocationData) {

        // If the URI calculation throws, "{URI}" is still replaced, with "undefined".
        String uri = UNDEFINED;
        
        if(componentName.contains(URI2)) {
            try {
                uri = webServiceNameHelper.calculateURIWebService(invocationData, feedback);
            } catch (Exception e) {
                feedback.error( e );
                feedback.error(sModule,"Error in calculating WebService Consumer Name for Backend metric");
            }
            componentName = componentName.replace( URI2, uri );
        }
        

		Object wsapName = invocationData.get("WSAPName");
		Object optName = invocationData.get("OptName");

		if(componentName.contains(WSA_PAND_OPT_NAME)) {
		    if(feedback.isDebugEnabled()) {
		        feedback.debug( "Creating component name with CorrelationID: "+this.agent.IAgent_getComponentTracer().getCrossProcessDataCache().getCorrelationID()+"; wsapName: "+wsapName+"; optName: "+optName+" for URI: "+uri );
		    }

			// If either value is missing, the placeholder is removed together with its leading
			// pipe. With both present, "X|{WSAPandOptName}" and values A and B give "X|A|B".
			if (wsapName == null || optName == null) {
				// A placeholder not preceded by a pipe is left in the name by this branch.
				componentName = componentName.replace(WSA_PAND_OPT_NAME2, "");
			}
			else {
				componentName = componentName.replace(WSA_PAND_OPT_NAME, (wsapName + STRING + optName));
			}
		}
		
		if(componentName.contains(NAMESPACE) || componentName.contains(OPERATION)) {
			componentName = replaceNamespaceAndOperation(invocationData, componentName);
		}
		// Colons are not allowed to survive, so namespace "urn:x" ends up as "urn-x".
		componentName = componentName.replaceAll(":", "-");		            
        return componentName;
    }

	private String replaceNamespaceAndOperation(InvocationData invocationData, String componentName) {
		try {
			Map fieldMap = lookupMap(invocationData);

			// lookupMap returns an empty map on failure, so this branch is reached only when
			// getFieldMap itself returns null.
			if(fieldMap == null) {
				feedback.error("Error in analyzing namespace and operation. No fieldmap available");
				return componentName.replaceAll(":", "-");
			} else {
				String namespaceString, operationString;
				if(componentName.contains(NAMESPACE) ) {
					Object namespace = fieldMap.get("namespace");
					if(namespace!=null) {
						namespaceString = (String) namespace;
					} else {
						namespaceString = UNDEFINED;
					}
					componentName = componentName.replace(NAMESPACE, namespaceString);
				}
				if(componentName.contains(OPERATION) ) {
					Object operation = fieldMap.get("operation");
					if(operation!=null) {
						operationString = (String) operation;
					} else {
						operationString = UNDEFINED;
					}
					componentName = componentName.replace(OPERATION, operationString);
				}
			}
		} catch (Exception ex) {
			agent.IAgent_getModuleFeedback().error("Error analyzing namespace and operation");
			agent.IAgent_getModuleFeedback().error(ex);
		}
		return componentName;
	}



	/**
	 * Returns an empty HashMap when there is no transport context or reflection fails, so callers
	 * fill in "undefined" instead of failing.
	 */
	private Map lookupMap(InvocationData data) {
		try {
			Object invocationObject = data.getInvocationObject();
			Object transportContext = webServiceNameHelper.analyzeTransportContext(invocationObject, feedback);
			if(transportContext!=null) {
				if ( getGetFieldMapMethod() == null ) {
					Method method = transportContext.getClass().getMethod( GET_FIELD_MAP, EMPTYCLASSARRAY );
					method.setAccessible( true );
					setGetFieldMapMethod( method );
				}
				return (Map) getFieldMapMethod.invoke(transportContext, EMPTYOBJECTARRAY);
			}
		} catch (Exception e ) {
			feedback.error( e );
			feedback.error( sModule,"Error with code injection - Version change???");
		}
		return new HashMap();
	}

}
