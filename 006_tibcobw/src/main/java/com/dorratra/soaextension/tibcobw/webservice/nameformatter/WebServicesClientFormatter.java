/*
 * Resolves the WSDL namespace, endpoint URI and operation name of an outgoing SOAP call from the
 * invocation object of a send-receive activity. Each public getter reads fields by reflection
 * through TibcoReflectionCache, starting from the activity's requestor. For a JMS requestor the
 * URI comes from the engine config's URL map. For any other requestor it comes from the endpoint
 * config. Any exception is reported through handleError, and a null or blank result becomes a
 * fixed placeholder, so callers always get a non-empty string.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServicesClientFormatter extends BWGenericFormatter {
	

	/**
	 * Fully qualified class name compared against the requestor's runtime class to choose the JMS
	 * branch; subclasses do not match and take the HTTP branch.
	 */
	private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";
	
	public WebServicesClientFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Walks activity, requestor, service config and WSDL namespace, stopping at the first null
	 * link, which leaves the result null.
	 */
	public String getNamespace(InvocationData data) {
		String namespace = null;
		Object soapSendReceive = null;
		Object requestor = null;
		Object service = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {
					service = TibcoReflectionCache.getFSoapRequestorISoapServiceConfig(requestor);
					if (service != null) {	
						namespace = (String)TibcoReflectionCache.getFSoapCommonConfigWsdlNamespace(service);
					}
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		// Null, blank and missing values all collapse to "UnknownNamespace"; this also runs after
		// a caught exception, since the method then falls through here.
		if (namespace == null || namespace.trim().length() == 0 || namespace.equals("UnknownNamespace")) {
			namespace = "UnknownNamespace";
		}

		return namespace;
	}

	/**
	 * Reflection exceptions thrown by the private helpers propagate into this catch, so the caller
	 * still receives "UnknownServiceName" instead of an exception.
	 */
	public String getWebServiceURI(InvocationData data) {
		String webServiceURI = null;
		Object soapSendReceive = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				webServiceURI = webServiceUriOfActivity(soapSendReceive);
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		if (webServiceURI == null || webServiceURI.trim().length() == 0 || webServiceURI.equals("UnknownServiceName")) 
		{
			webServiceURI = "UnknownServiceName";
		}

		return webServiceURI;
	}

	private String webServiceUriOfActivity(Object soapSendReceive)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException {
		Object requestor;
		String webServiceURI = null;
		Object engineConfig;
		Object endpointConfig;
		requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
		if (requestor != null) {
			
			// The comparison uses the exact runtime class name, so a JMS requestor reads its
			// engine config while every other requestor reads an endpoint config.
			if(requestor.getClass().getName().equalsIgnoreCase(C_SOAP_JMS_REQUESTOR)) {
				engineConfig = TibcoReflectionCache.getFSoapRequestorSoapEngineConfig(requestor);
				if(engineConfig != null){
					webServiceURI = webServiceUriOfEngineConfig(engineConfig);
				}
			}else{
				endpointConfig = TibcoReflectionCache.getFSoapHttpRequestorSoapEndpointConfig(requestor);
				if (endpointConfig != null) {	
					webServiceURI = (String)TibcoReflectionCache.getFSoapEndpointConfigurationkString(endpointConfig);
				}
			}
		}
		return webServiceURI;
	}

	/**
	 * Returns the last key of the URL-to-service-config map as a string. It returns null when the
	 * map is absent or empty.
	 */
	private String webServiceUriOfEngineConfig(Object engineConfig)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException {
		String webServiceURI = null;
		Map urlToServiceConfigListMap = (Map) TibcoReflectionCache.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);
		if(urlToServiceConfigListMap!=null){
			Collection col = urlToServiceConfigListMap.keySet();
			Iterator itr = col.iterator();
			// Each pass overwrites the previous value, so with several URLs the result is
			// whichever key the map's iterator yields last, and that depends on the map
			// implementation.
			while (itr.hasNext()) {
				webServiceURI = itr.next().toString();
			}				
			return webServiceURI;              	    	  
		}
		return webServiceURI;
}

	/**
	 * Reads the operation name directly from the requestor, with no JMS/HTTP branching, and falls
	 * back to "UnknownOperationName".
	 */
	public String getOperationName(InvocationData data) {
		String operationName = null;
		Object soapSendReceive = null;
		Object requestor = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {
					operationName = (String)TibcoReflectionCache.getFSoapRequestorOperationName(requestor);
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
		}

		if (operationName == null || operationName.trim().length() == 0 || operationName.equals("UnknownOperationName")) {
			operationName = "UnknownOperationName";
		}
		return operationName;
	}
}
