/*
 * Fills the {URI} and {SoapAction} placeholders in a component name. Each value is taken from the
 * invocation data if already stored there. Otherwise it is fetched by reflection from the
 * transport context, itself read from the invocation data or from the first invocation argument,
 * and then stored back so later lookups on the same invocation reuse it. Reflection failures are
 * logged and produce Default.
 */
package com.dorratra.soaextension.tibcobw.webservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;

public class HTTPWebServiceFrontendNameFormatter implements INameFormatter {

	private static final String SOAPACTION = "{SoapAction}";
	private static final String URI = "{URI}";
	private static final String EMPTYSTRING = "";
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final String DEFAULT = "Default";
	private static final String GET_SOAP_ACTION = "getSoapAction";
	private static final String TIBCO_Producer_SOAP_ACTION = "Tibco.Producer.soapAction";
	private static final String HTTP = "http://";
	private static final String GET_TRANSPORT_URI = "getTransportUri";
	private static final String TIBCO_PRODUCER_URI = "Tibco.Producer.uri";
	private static final String TIBCO_PRODUCER_T_CONTEXT = "Tibco.Producer.tContext";
	private static final String GET_TRANSPORT_CONTEXT = "getTransportContext";
	private static Module sModule = new Module("Tibco WebService Producer Tracer");
	private IModuleFeedbackChannel log;
	private IAgent agent;

	/**
	 * These Methods are looked up on the class of the first object seen and reused for all later
	 * objects, shared across instances.
	 */
	private static Method getSoapActionMethod;
	private static Method getTransportContextMethod;
	private static Method getUriMethod;

	public HTTPWebServiceFrontendNameFormatter(IAgent agent) {
		this.agent = agent;
		this.log = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Each placeholder is resolved only if present, so names without it trigger no reflection.
	 * Example: "WS|{URI}" with a stored URI of svc/orders becomes "WS|svc/orders".
	 */
	public String INameFormatter_format(String componet, InvocationData data) {
		String formattedName = componet;
		if (formattedName.contains(URI)) {
			String transportUI = getTransportUri(data);
			transportUI = WebServiceNameHelper.removeTrailingPipe(transportUI);
			formattedName = formattedName.replace("{URI}", transportUI);
		}

		if (formattedName.contains(SOAPACTION)) {
			String soapAction = getSoapAction(data);
			formattedName = formattedName.replace("{SoapAction}", soapAction);
		}
		
		return formattedName;
	}

	/**
	 * A stored context is returned directly. Otherwise getTransportContext is called on argument 0
	 * and the result is stored. On failure it logs and returns null, which makes the caller's next
	 * reflective call throw inside its own try and fall back to Default.
	 */
	private Object getTransportContext(InvocationData data) {	
		Object transportContext = data.get(TIBCO_PRODUCER_T_CONTEXT);
		
		if(transportContext == null){
			Object transportMessageObject = data.getInvocationParameterAsObject(0);
			try{
				if(getTransportContextMethod == null){
					getTransportContextMethod = transportMessageObject.getClass().getMethod(GET_TRANSPORT_CONTEXT, EMPTYCLASSARRAY);
					getTransportContextMethod.setAccessible(true);
				}
				transportContext = getTransportContextMethod.invoke(transportMessageObject);
				data.put(TIBCO_PRODUCER_T_CONTEXT, transportContext);

			}catch(Exception e){
				log.error(e);
				log.error(sModule, "Error in getting Transport Context");
			}
		}
		return transportContext;
	}
	
	private String getSoapAction(InvocationData data) {
		String soapAction = (String) data.get(TIBCO_Producer_SOAP_ACTION);
		
		// A stored non-blank value is returned at once with any trailing pipe removed.
		if((soapAction != null) && !soapAction.trim().equals(EMPTYSTRING)){
			return WebServiceNameHelper.removeTrailingPipe(soapAction);
		}
		
		Object transportContext = getTransportContext(data);

		try {
			if (getSoapActionMethod == null) {
				getSoapActionMethod = transportContext.getClass().getMethod(GET_SOAP_ACTION, EMPTYCLASSARRAY);
				getSoapActionMethod.setAccessible(true);
			}

			soapAction = (String) getSoapActionMethod.invoke(transportContext);

			// Double quotes become spaces and the result is trimmed, so "urn:getOrder" wrapped in
			// quotes becomes urn:getOrder. A null or blank result becomes Default, and that
			// Default is stored too.
			if (soapAction == null || soapAction.replace('\"', ' ').trim().equals(EMPTYSTRING))
				soapAction = DEFAULT;
			else
				soapAction = soapAction.replace('\"', ' ').trim();

			// Nothing is stored when an exception is thrown, so the next call on this invocation
			// retries the lookup.
			data.put(TIBCO_Producer_SOAP_ACTION, soapAction);
			return soapAction;
		} catch (Exception e) {
			log.error(e);
			log.error(sModule, "Error in getting Soap Action");
		}

		return DEFAULT;
	}

	private String getTransportUri(InvocationData data) {
		String transportURI = (String) data.get(TIBCO_PRODUCER_URI);
		
		if((transportURI != null) && !transportURI.trim().equals(EMPTYSTRING)){
			return WebServiceNameHelper.removeTrailingPipe(transportURI);
		}
		
		Object transportContext = getTransportContext(data);

		try {

			if (getUriMethod == null) {
				getUriMethod = transportContext.getClass().getMethod(GET_TRANSPORT_URI, EMPTYCLASSARRAY);
				getUriMethod.setAccessible(true);
			}

			Object uriObject = getUriMethod.invoke(transportContext);

			// A null URI returns Default without storing it, so later calls repeat the reflective
			// lookup.
			if (uriObject == null)
				return DEFAULT;

			transportURI = uriObject.toString().replaceAll(HTTP, EMPTYSTRING);

			transportURI = transportURI.substring(transportURI.indexOf('/') + 1).trim();

			// Trailing PIPE problem
			transportURI = WebServiceNameHelper.removeTrailingPipe(transportURI);
			// A blank result returns Default and stores nothing.
			if (transportURI.trim().equals(EMPTYSTRING))
				return DEFAULT;
			
			data.put(TIBCO_PRODUCER_URI, transportURI);
			return WebServiceNameHelper.removeTrailingPipe(transportURI);

		} catch (Exception e) {
			log.error(e);
			log.error(sModule, "Error in getting Transport Uri");
		}

		return DEFAULT;
	}

}
