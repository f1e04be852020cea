/*
 * Resolves namespace and endpoint URI for outgoing SOAP calls by the same reflective requestor
 * walk as the non-HC client formatter. It also builds the blame-component key for the call. getKey
 * calls getNamespace and getWebServiceURI, which resolve the requestor independently, and stores
 * both results in the invocation data before returning the key. Failures are reported through
 * handleError and replaced by placeholder strings.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServicesClientFormatterHC extends BWGenericFormatterHC {
	private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	public WebServicesClientFormatterHC(IAgent agent) {
		super(agent);
	}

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
						namespace = (String) TibcoReflectionCache.getFSoapCommonConfigWsdlNamespace(service);
					}
				}
			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}
		if ((namespace == null) || (namespace.trim().length() == 0) || (namespace.equals("UnknownNamespace"))) {
			namespace = "UnknownNamespace";
		}

		return namespace;
	}

	/**
	 * The requestor is resolved here, and webServiceUriOfRequestor receives it non-null, together
	 * with a still-null starting URI.
	 */
	public String getWebServiceURI(InvocationData data) {
		String webServiceURI = null;
		Object soapSendReceive = null;
		Object requestor = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {
					// webServiceURI is still null at this point, so the helper's result is null
					// unless a JMS map key or an endpoint string is found.
					webServiceURI = webServiceUriOfRequestor(requestor, webServiceURI);
				}
			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}
		if ((webServiceURI == null) || (webServiceURI.trim().length() == 0) || (webServiceURI.equals("UnknownServiceName"))) {
			webServiceURI = "UnknownServiceName";
		}

		return webServiceURI;
	}

	/**
	 * The second parameter is both the default and the accumulator: it is returned unchanged when
	 * the JMS engine config or its map is null, or when the non-JMS endpoint config is null.
	 */
	private String webServiceUriOfRequestor(Object requestor, String webServiceURI) throws NoSuchFieldException,
																				IllegalAccessException {
		Object engineConfig;
		Object endpointConfig;
		if (requestor.getClass().getName().equalsIgnoreCase("com.tibco.bw.soap.share.reqrep.SoapJmsRequestor")) {
			engineConfig = TibcoReflectionCache.getFSoapRequestorSoapEngineConfig(requestor);
			if (engineConfig != null) {
				Map urlToServiceConfigListMap = (Map) TibcoReflectionCache.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);
				if (urlToServiceConfigListMap != null) {
					Collection col = urlToServiceConfigListMap.keySet();
					Iterator itr = col.iterator();
					// Keeps only the final key the iterator returns. For example, with keys "a"
					// and "b" in that iteration order, the result is "b". With an empty map the
					// incoming value comes back.
					while (itr.hasNext()) {
						webServiceURI = itr.next().toString();
					}

					return webServiceURI;
				}
			}
		} else {
			endpointConfig = TibcoReflectionCache.getFSoapHttpRequestorSoapEndpointConfig(requestor);
			if (endpointConfig != null) {
				webServiceURI = (String) TibcoReflectionCache.getFSoapEndpointConfigurationkString(endpointConfig);
			}
		}

		return webServiceURI;
	}

	/**
	 * Stores the namespace and URI under the tibcobw keys for later readers of this invocation
	 * data. The blame key has two elements, name and namespace, so calls differing only in URI
	 * share one component.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel moduleFeedbackChannel, String name, InvocationData invocationdata) {
		String namespace = getNamespace(invocationdata);
		invocationdata.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
		invocationdata.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(invocationdata));

		return ABlameComponent.getArrayInstance(new Object[] { name, namespace });
	}
}
