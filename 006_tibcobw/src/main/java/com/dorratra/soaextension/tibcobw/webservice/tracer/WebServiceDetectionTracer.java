/*
 * Captures the namespace, operation name and endpoint URI of an outbound SOAP call when its traced
 * method starts. It stores them in the container returned by RequestParameterContainer.get() under
 * the namespace, operation and uri keys. Each value is read by reflection, starting from the
 * traced activity object and going through its requestor and config objects with the reflection
 * cache accessors. Each getter catches its own exceptions, reports them through
 * TibcoBWUtils.handleError, and replaces a null, blank or already-unknown result with a fixed
 * placeholder. The finish, end and abort hooks do nothing. WebServiceSettingTracer later reads
 * namespace and operation back by the same keys.
 */
package com.dorratra.soaextension.tibcobw.webservice.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.tibcobw.transport.tracer.RequestParameterContainer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServiceDetectionTracer extends ASingleInstanceTracerFactoryHC {
	
	/**
	 * Keys for the detected values in the request parameter container; WebServiceSettingTracer
	 * reads namespace and operation using these constants.
	 */
	public final static String URI = "uri";
	public final static String OPERATION = "operation";
	public final static String NAMESPACE = "namespace";
	
	/**
	 * Placeholder that getWebServiceURI returns when no URI can be read.
	 */
	public final static String K_UNKNOWN_WEBSERVICE = "UnknownServiceName";

	public final static String K_UNKNOWN_OPERATION = "UnknownOperationName";

	public final static String K_UNKNOWN_NAMESPACE = "UnknownNamespace";

	public final static String KUNKNOWNTRANSPORT = "UnknownTransport";

	public final static String K_UNKNOWN_QUEUE_TYPE = "UnknownQueueType";

	public final static String K_UNKNOWN_QUEUE_NAME = "UnknownQueue";

	public WebServiceDetectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Class name that selects the JMS branch in webServiceUriOfRequestor; it is compared ignoring
	 * case.
	 */
	private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	public static final String ERROR_IN_WEBSERVICE_NAME = "ERROR_IN_WEBSERVICE_NAME";

	public void ITracer_finishTrace(int methodIndex, InvocationData traces) {
	}

	public void ITracer_startTrace(int methodIndex, InvocationData traces) {
		// The lookups run in the order namespace, operation, URI. Because each getter catches its
		// own exceptions, this catch only sees failures from the container or its put.
		try
		{
			RequestParameterContainer.get().put(NAMESPACE, getNamespace(traces));
			RequestParameterContainer.get().put(OPERATION, getOperationName(traces));
			RequestParameterContainer.get().put(URI, getWebServiceURI(traces));
		}
		catch(Exception bomb)
		{
			TibcoBWUtils.handleError(getAgent(), ERROR_IN_WEBSERVICE_NAME, bomb);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int methodIndex, IStackElement element) {
	}

	public void doOnEndTrace(int methodIndex, IStackElement stackElement, ITransactionElement cas) {
	}

	public void doOnStartTrace(int methodIndex, IStackElement stackElement, ITransactionElement cas) {
	}

	/**
	 * Walks from the activity to its requestor, then to the service config, then to the WSDL
	 * namespace. A null at any step leaves namespace null, which then becomes UnknownNamespace.
	 */
	public String getNamespace( InvocationData dataContainer)  {
    String namespace = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

    try {
      Object soapSendReceive = dataContainer.getInvocationObject();
      if (soapSendReceive != null) {
        Object requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor( soapSendReceive);
        if (requestor != null) {
          Object service = TibcoReflectionCache.getFSoapRequestorISoapServiceConfig( requestor);
          if (service != null) {
            namespace = (String) TibcoReflectionCache.getFSoapCommonConfigWsdlNamespace( service);
          }
        }
      }

      if (isDebugEnabled)
        TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
    }
    catch (Exception e) {
      TibcoBWUtils.handleError(getAgent(), ERROR_IN_WEBSERVICE_NAME, e);
    }

    // The blank check trims first, so a whitespace-only value such as "  " also becomes the
    // placeholder.
    if (namespace == null || namespace.trim().length() == 0 || namespace.equals(K_UNKNOWN_NAMESPACE)) {
      namespace = K_UNKNOWN_NAMESPACE;
    }

    return namespace;
  }
	/**
	 * Access the WSDL URL from the FSoapSendReceive symbol.
	 * 
	 * @param dataContainer
	 *            the invocation data of the traced call
	 * @return the wsdl url or UnknownServiceName if not accessible
	 */
  public String getWebServiceURI( InvocationData dataContainer) {	
		String webServiceURI = null;		
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			Object soapSendReceive = dataContainer.getInvocationObject();
			if (soapSendReceive != null) {
				// A null invocation object skips the lookup and yields UnknownServiceName.
				webServiceURI = webServiceUriOfActivity(soapSendReceive);
			}

			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
			}
		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(), ERROR_IN_WEBSERVICE_NAME, ex);
		}

		if (webServiceURI == null || webServiceURI.trim().length() == 0 || webServiceURI.equals(K_UNKNOWN_WEBSERVICE)) {
			webServiceURI = K_UNKNOWN_WEBSERVICE;
		}

		return webServiceURI;
	}/**
	 * Looks up the WSDL URL through soapSendReceive.requestor.
	 */
private String webServiceUriOfActivity(Object soapSendReceive) throws NoSuchFieldException, IllegalAccessException {
  String webServiceURI = null;
  
  
  // A null requestor gives null, which getWebServiceURI turns into the placeholder; reflective
  // exceptions propagate to its catch.
  Object requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
  if (requestor != null) {
    webServiceURI = webServiceUriOfRequestor(requestor);
  }

  return webServiceURI;
}
/**
 * Chooses where the URL comes from by the requestor's class. The JMS requestor uses the keys of
 * the engine config's URL-to-service-config map; any other requestor uses the string from its HTTP
 * endpoint config.
 */
private String webServiceUriOfRequestor(Object requestor) throws NoSuchFieldException, IllegalAccessException {
  String webServiceURI = null;
  if(requestor.getClass().getName().equalsIgnoreCase(C_SOAP_JMS_REQUESTOR) ) {
    Object engineConfig = TibcoReflectionCache.getFSoapRequestorSoapEngineConfig(requestor);
    if (engineConfig != null) {

      Map urlToServiceConfigListMap = (Map) TibcoReflectionCache.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);
      if (urlToServiceConfigListMap != null) {
        // An empty key set leaves the URI null, which the caller replaces with UnknownServiceName.
        // With keys a then b in iteration order, the result is b.
        Collection col = urlToServiceConfigListMap.keySet();
        Iterator itr = col.iterator();
        
        // the last key of the map is used as the URL
        while (itr.hasNext()) {
          webServiceURI = itr.next().toString();
        }            
        // This early return skips the HTTP branch. If the engine config or the map is null,
        // control falls through and returns null.
        return webServiceURI;
      }
    }
  }
  else {
    // Reflection access into the TIBCO web service adapter.
    // FSoapRequestor is FSoapHttpRequestor in current TIBCO api version
    Object endpointConfig = TibcoReflectionCache.getFSoapHttpRequestorSoapEndpointConfig(requestor);

    if (endpointConfig != null) {
      webServiceURI = (String) TibcoReflectionCache.getFSoapEndpointConfigurationkString(endpointConfig);          
    }
  }
  return webServiceURI;
}

	/**
	 * Reads the operation name directly from the requestor and reports errors under their own
	 * error key, unlike the namespace and URI getters.
	 */
	public String getOperationName( InvocationData dataContainer)  {
    String operationName = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

    try {
      Object soapSendReceive = dataContainer.getInvocationObject();
      if (soapSendReceive != null) {
        Object requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
        if (requestor != null) {
          operationName = (String) TibcoReflectionCache.getFSoapRequestorOperationName(requestor);
        }
      }

      if (isDebugEnabled)
        TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
    }
    catch (Exception e) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", e);
    }

    if (operationName == null || operationName.trim().length() == 0 || operationName.equals(K_UNKNOWN_OPERATION)) {
      operationName = K_UNKNOWN_OPERATION;
    }

    return operationName;

  }
}
