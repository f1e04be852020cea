/*
 * At the start of each traced call, reads the namespace, operation name and endpoint URI of the
 * invocation object through chains of reflective field reads and puts them into
 * RequestParameterContainer under the keys "namespace", "operation" and "uri".
 * WebServiceSettingTracer later reads the first two of these keys from the same container. Each
 * getter catches every Throwable, reports it through TibcoBWUtils.handleError, and falls back to
 * an "Unknown..." constant when the value is null, blank or already that constant. The finish and
 * transaction hooks do nothing, and reentrancy is reported as kNone.
 */
package com.dorratra.soaextension.tibcobw.webservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.transport.tracer.RequestParameterContainer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * this tracer will detect a WebService Consumer and store its namespace,
 * operation and URI in the RequestParameterContainer
 */
public class WebServiceDetectionTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * These keys are shared with WebServiceSettingTracer, which reads namespace and operation back
	 * from the container.
	 */
	public static final String URI = "uri";
	public static final String OPERATION = "operation";
	public static final String NAMESPACE = "namespace";
	// default values for the URL fragment
	public static final String kUnknownWebService = "UnknownServiceName";
	public static final String kUnknownOperation = "UnknownOperationName";
	public static final String kUnknownNamespace = "UnknownNamespace";
	public static final String kUnknownTransport = "UnknownTransport";
	public static final String kUnknownQueueType = "UnknownQueueType";
	public static final String kUnknownQueueName = "UnknownQueue";
	/**
	 * Compared case-insensitively with the requestor's class name in getWebServiceURI to choose
	 * the JMS branch.
	 */
	private static final String C_SoapJmsRequestor = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	public WebServiceDetectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	/**
	 * The getters catch their own errors, so this catch only covers failures from the container;
	 * if a put fails there, the values after it are not stored.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			RequestParameterContainer.get().put(NAMESPACE, this.getNamespace(data));
			RequestParameterContainer.get().put(OPERATION, this.getOperationName(data));
			RequestParameterContainer.get().put(URI, this.getWebServiceURI(data));
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/*
	 * getInvocationObject() is the SoapSendReceiveActivity; the namespace is
	 * read from the ISoapServiceConfig of its requestor
	 * (F_SoapCommonConfig_wsdlNamespace)
	 * 
	 * @return : namespace
	 */
	public String getNamespace(InvocationData data) {
		// Follows invocation object, then requestor, then service config, then wsdlNamespace; a
		// null at any link stops the chain and leaves namespace null.
		String namespace = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {

			// get the ISoapRequestory
			Object soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {

				Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(soapSendReceive);

				if (requestor != null) {
					Object service = TibcoReflectionCache.getF_SoapRequestor_ISoapServiceConfig(requestor);

					if (service != null) {
						namespace = (String) TibcoReflectionCache.getF_SoapCommonConfig_wsdlNamespace(service);
					}
				}
			}

			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		// Example: a namespace of "  " trims to length 0, so kUnknownNamespace is returned.
		if (namespace != null && namespace.trim().length() != 0 && !namespace.equals(kUnknownNamespace)) {
			return namespace;
		}

		return kUnknownNamespace;
	}

	/**
	 * getWebServiceURI - unique final URI of the WebService
	 */
	public String getWebServiceURI(InvocationData data) {
		// Unlike the other two getters, this one picks its source by requestor class: the JMS
		// requestor reads the engine config map, and every other class reads the endpoint
		// configuration.
		String webServiceURI = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {

			// get the ISoapRequestory
			Object soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {

				Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(soapSendReceive);
				if (requestor != null) {
					// this is using JMS.....
					if (requestor.getClass().getName().equalsIgnoreCase(C_SoapJmsRequestor)) {
						Object engineConfig = TibcoReflectionCache.getF_SoapRequestor_SoapEngineConfig(requestor);
						if (engineConfig != null) {
							Map urlToServiceConfigListMap = (Map) TibcoReflectionCache
									.getF_SoapEngineConfig_urlToServiceConfigListMap(engineConfig);
							if (urlToServiceConfigListMap != null) {
								// The loop overwrites on each key, so the last key in the map's
								// iteration order wins; with keys "a" then "b" the result is "b".
								// An empty map leaves null and gives kUnknownWebService.
								Collection col = urlToServiceConfigListMap.keySet();
								// webServiceURI contains the last URL
								for (Iterator itr = col.iterator(); itr.hasNext();) {
									webServiceURI = itr.next().toString();
								}
							}
						}
					} else {
						// Any requestor not named as the JMS class is read through the HTTP
						// requestor's endpoint-config field.
						Object endpointConfig = TibcoReflectionCache.getF_SoapHttpRequestor_SoapEndpointConfig(requestor);
						if (endpointConfig != null) {
							webServiceURI = (String) TibcoReflectionCache.getF_SoapEndpointConfiguration_kString(endpointConfig);
						}
					}
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		// A null, blank or already-unknown URI falls back to kUnknownWebService.
		if (webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals(kUnknownWebService)) {
			return webServiceURI;
		}
		return kUnknownWebService;
	}

	public String getOperationName(InvocationData data) {
		String operationName = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {

			Object soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {

				// Only the requestor is needed here; the operation name is a field read directly
				// from it.
				Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(soapSendReceive);
				if (requestor != null) {
					operationName = (String) TibcoReflectionCache.getF_SoapRequestor_operationName(requestor);
				}
			}
			if (isDebugEnabled) {

				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
			}
		} catch (Throwable bomb) {
			// Reported under a different error key than the namespace and URI lookups.
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
		}

		// A null, blank or already-unknown operation name falls back to kUnknownOperation.
		if (operationName != null && operationName.trim().length() != 0 && !operationName.equals(kUnknownOperation)) {
			return operationName;
		}

		return kUnknownOperation;
	}

	/**
	 * Left empty; this tracer does all of its work in ITracer_startTrace.
	 */
	public void doOnStartTrace(int index, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public void doOnEndTrace(int index, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	/** {@inheritDoc} */
	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stackElement) {
	}

}
