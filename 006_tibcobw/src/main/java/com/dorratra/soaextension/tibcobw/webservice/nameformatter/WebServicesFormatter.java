/*
 * Resolves namespace, endpoint URI and operation name for an incoming SOAP request, reading the
 * invocation object by reflection. Namespace, message and operation context each come from their
 * own field of that object. Every getter stops at the first null link, reports exceptions through
 * handleError, and returns a placeholder when the result is null or blank.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;

public class WebServicesFormatter extends BWGenericFormatter {
	
	/**
	 * Compared with the config's simple class name, ignoring case, so any class with that simple
	 * name in any package matches.
	 */
	public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";
	
	public WebServicesFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Takes one of two namespace sources. A SoapServiceConfig yields its concrete WSDL namespace;
	 * any other config type yields the namespace URI of its endpoint name field.
	 */
	public String getNamespace(InvocationData data) {
		String namespace = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			Object invocationObj = data.getInvocationObject();
			if (invocationObj != null) {
				Object soapServiceConfig = 
					TibcoReflectionCache.getFDefaultXDataSoapletFinisherISoapServiceConfig(invocationObj);
				if (soapServiceConfig != null) {
					if (soapServiceConfig.getClass().getSimpleName().equalsIgnoreCase(C_SOAP_SERVICE_CONFIG)) {
						namespace = 
							(String)TibcoReflectionCache.getMSoapServiceConfigGetConcreteWsdlNamespace(soapServiceConfig);
					} else {
						// For configs of other types, the endpoint name is read with the generic
						// field helper. Its namespace URI is then extracted, and a null endpoint
						// name leaves the namespace null.
						Object endpointName = TibcoBWUtils.getField(
								soapServiceConfig, KConstants.KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME);
						if (endpointName != null) {
							namespace = (String)TibcoReflectionCache.getMExpandedNameGetNamespaceURI(endpointName);
						}
					}
				}
			}

			if (isDebugEnabled){
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getNamespace: " + namespace);
			}

		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		if (namespace == null || namespace.trim().length() == 0 || namespace.equals("UnknownNamespace")) {
			namespace = "UnknownNamespace";
		}

		return namespace;
	}
	
	/**
	 * Derives the URI from the transport context URL of the request's SOAP message. toString is
	 * used, so any URL object type is accepted.
	 */
	public String getWebServiceURI(InvocationData data) {
		String webServiceURI = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		

		try {
			Object invocationObj = data.getInvocationObject();
			if (invocationObj != null) {
				Object defaultSoapMessage =  
					TibcoReflectionCache.getFDefaultXDataSoapletFinisherSoapMessage(invocationObj);
				if (defaultSoapMessage != null) {
					Object transportContext = 
						TibcoReflectionCache.getMSoapMessageGetTransportContext(defaultSoapMessage);
					if (transportContext != null) {
						Object url = TibcoReflectionCache.getMTransportContextGetUrl(transportContext);
						if (url != null) {
							// Only a non-null URL is converted. A blank string produced here is
							// still replaced by "UnknownServiceName" after the try block.
							webServiceURI = url.toString();
						}
					}
				}

			}	
			if (isDebugEnabled){
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getWebServiceURI: " + webServiceURI);
			}

		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		if (webServiceURI == null || webServiceURI.trim().length() == 0 || webServiceURI.equals("UnknownServiceName")) {
			webServiceURI = "UnknownServiceName";
		}

		return webServiceURI;
	}
	
	/**
	 * Reads the operation name from the request's operation context; a missing context leaves the
	 * name null, which becomes "UnknownOperationName".
	 */
	public String getOperationName(InvocationData data) {
		String operationName = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			Object invocationObj = data.getInvocationObject();
			if (invocationObj != null) {
				Object operationContext = 
					TibcoReflectionCache.getFDefaultXDataSoapletFinisherOperationContext(invocationObj);
				if (operationContext != null) {
					operationName = (String)TibcoReflectionCache.getMOperationContextGetOperationName(operationContext);
				}
			}	
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getOperationName: " + operationName);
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
