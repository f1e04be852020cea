/*
 * Shared reflection helpers that derive web service names for TIBCO consumer invocations. The
 * transport context is read from the invocation object through a cached Field, and its transport
 * URI through a cached Method. The URL and the derived service name are each stored in the
 * InvocationData, so later reads for the same invocation skip reflection. Static helpers tidy
 * names by stripping one trailing pipe or turning separators into hyphens.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebServiceNameHelper {

	private static final String UNKNOWN = "unknown";
	private static final String TIBCO_CONSUMER_SERVICE = "Tibco.Consumer.OPERATION";
	private static final String GET_TRANSPORT_URI = "getTransportUri";
	private static final String TIBCO_CONSUMER_URL = "Tibco.Consumer.URL";
	private static final String METRICSEPERATOR = "|";
		
	/**
	 * The cached Method and Field are resolved from the first objects seen and shared by all
	 * threads.
	 */
	private static volatile Method getTransportUriMethod;
	
	private static Method getGetTransportUriMethod() {
		return getTransportUriMethod;
	}
	
	private static void setGetTransportUriMethod(Method getTransportUriMethod) {
		WebServiceNameHelper.getTransportUriMethod = getTransportUriMethod;
	}
	
	private static volatile Field transportContextField;

	private static Field getTransportContextField() {
		return transportContextField;
	}
	
	private static void setTransportContextField(Field transportContextField) {
		WebServiceNameHelper.transportContextField = transportContextField;
	}
	
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final Class[] EMPTYCLASSARRAY = new Class[0];

	public static final String COR_ID = "CorID";
	public static final String CORR_ID = "CorrID";
	public static final String CORRELATION_ID = "CorrelationID";	
	
	/**
	 * Turns every ':' and '|' into '-' and trims the result, so " a:b|c " becomes "a-b-c".
	 */
	public static String removeTrailingPipeAndChars(String formattedName) {		

		formattedName = formattedName.replace(':', '-');  
		formattedName = formattedName.replace('|', '-');  
		formattedName = formattedName.trim();

		return formattedName;
	}

	public String calculateURIWebService(InvocationData invocationData, IModuleFeedbackChannel feedback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		// Use the cached service name, otherwise derive it from the transport URI
		String webService = (String) invocationData.get(TIBCO_CONSUMER_SERVICE);
		if (webService == null) {
			String transportUri = getURLWithOperation( invocationData, feedback );
			int schemeEnd = transportUri.lastIndexOf("//");
			webService = schemeEnd >= 0 ? transportUri.substring(schemeEnd + 2) : transportUri;
			invocationData.put(TIBCO_CONSUMER_SERVICE, webService);
		}
		return removeTrailingPipe(webService);
	}

	/**
	 * Removes at most one trailing pipe, so "a||" becomes "a|".
	 */
	public static String removeTrailingPipe(String result) {
		if(result.endsWith(METRICSEPERATOR)) {
			return result.substring(0,result.length()-1);
		} else {
			return result;
		}
	}

	public Object analyzeTransportContext(Object requestExecutor, IModuleFeedbackChannel feedback) throws IllegalAccessException {
		if ( getTransportContextField() == null ) {
			// The field is found from the first request executor's class through ReflectionUtils
			// and reused for every later executor.
			Field field = ReflectionUtils.getFRequestExecutorJakartaTransportContext(requestExecutor, feedback);
			field.setAccessible(true);
			setTransportContextField( field );
		}
		return transportContextField.get(requestExecutor);		
	}	

	private String getURLWithOperation(InvocationData data, IModuleFeedbackChannel feedback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		
		String transportURI = (String)data.get(TIBCO_CONSUMER_URL);
		
		if (transportURI == null){ 
			Object transportContextObject = analyzeTransportContext(data.getInvocationObject(), feedback);
            
			// A missing context yields "unknown" without caching, so the next call looks again.
			if (transportContextObject == null) { 
				return UNKNOWN; 
			}
			
			if ( getGetTransportUriMethod() == null ) {
				Method method = transportContextObject.getClass().getMethod( GET_TRANSPORT_URI, EMPTYCLASSARRAY );
				method.setAccessible( true );
				setGetTransportUriMethod( method );
			}
			
			transportURI = getTransportUriMethod.invoke(transportContextObject, EMPTYOBJECTARRAY).toString();
			// replace every ':' with '-'
			transportURI = transportURI.replace(':', '-');
			// The URL is cached after the colon replacement, so cached and freshly derived values
			// have the same form.
			data.put(TIBCO_CONSUMER_URL,transportURI);
		}
        
        if(feedback.isDebugEnabled()) {
            feedback.debug("Detected URL: " + transportURI);
        }
        
        return removeTrailingPipe(transportURI);
	}
	
}
