/*
 * Derives the namespace, service URI and operation name that label an outbound web service call.
 * Each getter walks reflected fields from the traced activity object to its requestor and on into
 * that requestor's configuration, stopping at the first null. Failures go to the shared error
 * handler. Each getter then falls back to its own placeholder for a null, blank or placeholder
 * value, so callers never get null or a blank string.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServicesClientFormatter extends BWGenericFormatter {
  /**
   * Compared case-insensitively with the requestor's runtime class name to choose the JMS path in
   * getWebServiceURI.
   */
  private static final String C_SoapJmsRequestor = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";
  
  public WebServicesClientFormatter(IAgent agent) {
    super(agent);
  }

  public String getNamespace(InvocationData invocationData) {    
    String namespace = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null ) {
        // The activity's requestor field is the starting point that all three getters share.
        Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(invocationObj);
        if (requestor != null ) {
          Object service = TibcoReflectionCache.getF_SoapRequestor_ISoapServiceConfig(requestor);
          if (service != null )  {
            namespace = (String) TibcoReflectionCache.getF_SoapCommonConfig_wsdlNamespace(service);
          }
        }
      }
      if (isDebugEnabled) TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
    } catch ( Throwable bomb ) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);            
    }
    // A value that is null, trims to length zero (e.g. "  ") or already equals the placeholder
    // becomes "UnknownNamespace". A value assigned before a later failure is kept.
    return ((namespace == null) || (namespace.trim().length() == 0) || (namespace.equals("UnknownNamespace"))) ? "UnknownNamespace" : namespace;
  }

  public String getWebServiceURI(InvocationData invocationData) {
    String webServiceURI = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null ) {
        Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(invocationObj);
        if (requestor != null ) {
          // For the JMS requestor, the URI comes from the engine configuration's URL map. Any
          // other requestor's URI comes from its endpoint configuration's string field.
          if (requestor.getClass().getName().equalsIgnoreCase(C_SoapJmsRequestor)) {
            Object engineConfig = TibcoReflectionCache.getF_SoapRequestor_SoapEngineConfig(requestor);
            if (engineConfig != null ) {
              Map urlToServiceConfigListMap = (Map) TibcoReflectionCache.getF_SoapEngineConfig_urlToServiceConfigListMap(engineConfig);
              if (urlToServiceConfigListMap != null ) {
                Collection col = urlToServiceConfigListMap.keySet();
                Iterator itr =  col.iterator();
                // Each key overwrites the previous one, so the result is the last key in the map's
                // iteration order. A single key gives that key; an empty map leaves null and so
                // the placeholder.
                while (itr.hasNext()) {
                  webServiceURI = itr.next().toString();
                }
              }
            }
          } else {
            Object endpointConfig = TibcoReflectionCache.getF_SoapHttpRequestor_SoapEndpointConfig(requestor);
            if (endpointConfig != null ) {
              // A non-String value fails the cast and reaches the catch with the URI still null.
              webServiceURI = (String) TibcoReflectionCache.getF_SoapEndpointConfiguration_kString(endpointConfig);
            }
          }
        }
      }
      if (isDebugEnabled) TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
    } catch ( Throwable bomb ) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);            
    }
    // Uses the same fallback rule as getNamespace, with "UnknownServiceName".
    return ((webServiceURI == null) || (webServiceURI.trim().length() == 0) || (webServiceURI.equals("UnknownServiceName"))) ? "UnknownServiceName" : webServiceURI;
  }

  public String getOperationName(InvocationData invocationData) {    
    String operationName = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null ) {
        Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(invocationObj);
        if (requestor != null ) {
          // A non-String value fails the cast into the catch, and the name then falls back to
          // "UnknownOperationName".
          operationName = (String) TibcoReflectionCache.getF_SoapRequestor_operationName(requestor);
        }
      }
      if (isDebugEnabled) TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
    } catch ( Throwable bomb ) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);            
    }
    return ((operationName == null) || (operationName.trim().length() == 0) || (operationName.equals("UnknownOperationName"))) ? "UnknownOperationName" : operationName;
  }
}
