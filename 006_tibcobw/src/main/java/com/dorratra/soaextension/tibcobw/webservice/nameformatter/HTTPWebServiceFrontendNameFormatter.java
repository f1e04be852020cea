/*
 * Builds frontend metric names by filling the "{URI}" and "{SoapAction}" placeholders from the
 * TIBCO transport message passed as the first invocation argument. Both values come from a
 * transport context object obtained by reflection. The URI, SOAP action and transport context are
 * each cached in the InvocationData under "Tibco.Producer.*" keys. The reflected Method objects
 * are cached in static volatile fields that all instances share. Any failure, or an empty value,
 * falls back to "Default".
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Detects correct name for the HTTP Frontend
 */
public class HTTPWebServiceFrontendNameFormatter implements INameFormatter {

    private static final String SOAPACTION = "{SoapAction}";

	private static final String URI = "{URI}";

	private static final String EMPTYSTRING = "";

	private static final Class[] EMPTYCLASSARRAY = new Class[0];

    private static final String DEFAULT = "Default";

	private static final String GET_SOAP_ACTION = "getSoapAction";

	private static final String TIBCO_PRODUCER_SOAP_ACTION = "Tibco.Producer.soapAction";
	
    private static final String HTTP = "http://";
	private static final String GET_TRANSPORT_URI = "getTransportUri";
	private static final String TIBCO_PRODUCER_URI = "Tibco.Producer.uri";	
	
	private static final String TIBCO_PRODUCER_T_CONTEXT = "Tibco.Producer.tContext";
	private static final String GET_TRANSPORT_CONTEXT = "getTransportContext";	
	
	/**
	 * One static feedback module is shared by all instances for tagging error messages.
	 */
	private static Module sModule = new Module( "Tibco WebService Producer Tracer" );
	private IModuleFeedbackChannel log;
	private IAgent agent;
	
	private static Module getsModule() {
		return sModule;
	}
	
	/**
	 * Filled on first use from the class of the object seen then, and reused for every later call
	 * and every instance.
	 */
	private static volatile Method getSoapActionMethod;
	
	private static Method getGetSoapActionMethod() {
		return getSoapActionMethod;
	}
	
	private static void setGetSoapActionMethod(Method getSoapActionMethod ) {
		HTTPWebServiceFrontendNameFormatter.getSoapActionMethod = getSoapActionMethod;
	}
	
	private static volatile Method getTransportContextMethod;
	
	private static Method getGetTransportContextMethod() {
		return getTransportContextMethod;
	}
	
	private static void setGetTransportContextMethod(Method getTransportContextMethod) {
		HTTPWebServiceFrontendNameFormatter.getTransportContextMethod = getTransportContextMethod;
	}
	
	private static volatile Method getUriMethod;
	
	private static Method getGetUriMethod() {
		return getUriMethod;
	}

	private static void setGetUriMethod(Method getUriMethod) {
		HTTPWebServiceFrontendNameFormatter.getUriMethod = getUriMethod;
	}
	
	/**
	 * log is only set when an agent is given.
	 */
	public HTTPWebServiceFrontendNameFormatter(IAgent agent ) {
		this.agent = agent;
		if (agent != null) {
			this.log = agent.IAgent_getModuleFeedback();
		}
	}
	
	/**
     * Formats the name.
     *
     */
	public String INameFormatter_format(String componet, InvocationData data) {
		// "{URI}" is replaced before "{SoapAction}". Each placeholder triggers a lookup only when
		// it appears in the component name.
		String formattedName = componet;
		
		if ( formattedName.contains(URI)) {
			String transportUI = getTransportUri( data );
			transportUI = WebServiceNameHelper.removeTrailingPipe(transportUI);
			formattedName = formattedName.replace( URI, transportUI );			
		}

		if ( formattedName.contains(SOAPACTION)) {
			String soapAction = getSoapAction(data);
			formattedName = formattedName.replace( SOAPACTION, soapAction );
		}
		return formattedName;
	}

	private Object getTransportContext(InvocationData data) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// The transport context is looked up once per invocation and then read from the invocation
		// data.
		Object transportContext = data.get(TIBCO_PRODUCER_T_CONTEXT);
		
		if (transportContext == null) {
			Object transportMessageObject = data.getInvocationParameterAsObject(0);
			
			// The method is resolved from the first transport message's class and reused for
			// messages of any later class.
			if ( getGetTransportContextMethod() == null ) {			
				Method method = transportMessageObject.getClass().getMethod(GET_TRANSPORT_CONTEXT, EMPTYCLASSARRAY);
				method.setAccessible(true);
				setGetTransportContextMethod(method);
			}
			
			transportContext = getTransportContextMethod.invoke(transportMessageObject);
			data.put(TIBCO_PRODUCER_T_CONTEXT, transportContext);
		}
		return transportContext;
		
	}


	
	private String getSoapAction(InvocationData data) {
		// return cached value
		String soapAction = (String) data.get(TIBCO_PRODUCER_SOAP_ACTION);
		String result;
		// A non-blank cached action is used as is, after one trailing pipe is stripped.
		if (soapAction!=null && !soapAction.trim().equals("")) {
			result = WebServiceNameHelper.removeTrailingPipe(soapAction);
		}
		else{
			try {
				Object transportContext = getTransportContext(data);
				if ( getGetSoapActionMethod() == null ) {
					Method method = transportContext.getClass().getMethod( GET_SOAP_ACTION, EMPTYCLASSARRAY );
					method.setAccessible( true );
					setGetSoapActionMethod( method );
				}				
				
				soapAction = (String) getSoapActionMethod.invoke(transportContext);
				
				// Double quotes become spaces before trimming, so "\"urn:op\"" becomes "urn:op". A
				// null action, or one that is only quotes and spaces, becomes "Default".
				if(soapAction == null || soapAction.replace('"', ' ').trim().equals("")) {
					result = DEFAULT;
				} else {
					soapAction = soapAction.replace('"', ' ');
					result = soapAction.trim();
				}
				data.put(TIBCO_PRODUCER_SOAP_ACTION, result);
				result = WebServiceNameHelper.removeTrailingPipe(result);
			}
			catch (Exception e) {
				log.error(e);
				log.error( getsModule(), "Error in getting Soap Action" );
				result = DEFAULT;
			}			
		}
		return result;
	}

	private String getTransportUri(InvocationData data) {
		
		String transportURI = (String) data.get(TIBCO_PRODUCER_URI);
		String result;
		if (transportURI!=null && !transportURI.trim().equals("")) {
			result = WebServiceNameHelper.removeTrailingPipe(transportURI);
		}
		else {
			try {
				Object transportContext = getTransportContext(data);
				if ( getGetUriMethod() == null ) {				
					Method method = transportContext.getClass().getMethod( GET_TRANSPORT_URI, EMPTYCLASSARRAY );
					method.setAccessible( true );
					setGetUriMethod( method );
				}					
					
				Object uriObject = getUriMethod.invoke(transportContext);
				
				// A null URI returns "Default" at once and nothing is cached.
				if(uriObject == null) {
					return DEFAULT;
				}
				
				transportURI = uriObject.toString().replaceAll(HTTP, EMPTYSTRING);
				transportURI = transportURI.substring(transportURI.indexOf('/') + 1);	
				transportURI = transportURI.trim();
				transportURI = WebServiceNameHelper.removeTrailingPipe(transportURI);
	
				// An empty path yields "Default" and is not cached; only non-empty paths are
				// stored for later reads.
				if ( transportURI.trim().equals("")) {
					result = DEFAULT;
				}
				else {
					data.put(TIBCO_PRODUCER_URI, transportURI);
					result = WebServiceNameHelper.removeTrailingPipe(transportURI);
				}
			}
			catch (Exception e) {
				log.error(e);
				log.error( sModule, "Error in getting Transport Uri" );
				result = DEFAULT;
			}
		}
		return result;
	}
	
}
