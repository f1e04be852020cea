/*
 * Derives the namespace, service URI and operation name for an inbound web service call from the
 * traced finisher object. Each getter reads one reflected field of that object and follows it to a
 * configuration, message or operation context, stopping at the first null. Failures go to the
 * shared error handler. Each getter then returns its placeholder unless a usable value was already
 * assigned.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;

public class WebServicesFormatter extends BWGenericFormatter {
  /**
   * Matched case-insensitively against the simple class name of the service configuration found on
   * the invocation object.
   */
  public final static String C_SoapServiceConfig = "SoapServiceConfig";
  
  public WebServicesFormatter(IAgent agent) {
    super(agent);
  }
 
  public String getNamespace(InvocationData invocationData) {    
    String namespace = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null ) {
        Object soapServiceConfig = TibcoReflectionCache.getF_DefaultXDataSoapletFinisher_ISoapServiceConfig(invocationObj);
        if (soapServiceConfig != null )  {
          // A configuration of this class gives its concrete WSDL namespace through a method. Any
          // other class is read through its endpoint name field, and that name's namespace URI is
          // used.
          if (soapServiceConfig.getClass().getSimpleName().equalsIgnoreCase(C_SoapServiceConfig))
            namespace = (String) TibcoReflectionCache.getM_SoapServiceConfig_getConcreteWsdlNamespace(soapServiceConfig);
          else {
            // Read through the generic field helper; a null endpoint name leaves the namespace
            // null.
            Object endpointName = TibcoBWUtils.getField(soapServiceConfig, KConstants.kF_SoapServiceConfigAdapter_endpointName);
            if (endpointName != null)
              namespace = (String) TibcoReflectionCache.getM_ExpandedName_getNamespaceURI(endpointName);
          }
        }
      }
      if (isDebugEnabled) TibcoBWUtils.getLogger().debug("WebServicesFormatter:getNamespace: " + namespace);
    } catch ( Throwable bomb ) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);            
    }
    // A missing, empty or whitespace-only namespace yields "UnknownNamespace".
    return ((namespace == null) || (namespace.trim().length() == 0) || (namespace.equals("UnknownNamespace"))) ? "UnknownNamespace" : namespace;
  }

  public String getWebServiceURI(InvocationData invocationData) {    
    String webServiceURI = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null ) {
        Object defaultSoapMessage = TibcoReflectionCache.getF_DefaultXDataSoapletFinisher_SoapMessage(invocationObj);
        if (defaultSoapMessage != null )  {
          // The URI is the transport context's URL in string form. A missing message, context or
          // URL leaves it null.
          Object transportContext = TibcoReflectionCache.getM_SoapMessage_getTransportContext(defaultSoapMessage);
          if (transportContext != null )  {
            Object url = TibcoReflectionCache.getM_TransportContext_getUrl(transportContext);
            if (url != null)
              webServiceURI = url.toString();
          }
        }
      }
      if (isDebugEnabled) TibcoBWUtils.getLogger().debug("WebServicesFormatter:getWebServiceURI: " + webServiceURI);
    } catch ( Throwable bomb ) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);            
    }
    // Null, blank and placeholder values all yield "UnknownServiceName".
    return ((webServiceURI == null) || (webServiceURI.trim().length() == 0) || (webServiceURI.equals("UnknownServiceName"))) ? "UnknownServiceName" : webServiceURI;
  }

  public String getOperationName(InvocationData invocationData) {    
    String operationName = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null ) {
        Object operationContext = TibcoReflectionCache.getF_DefaultXDataSoapletFinisher_OperationContext(invocationObj);
        if (operationContext != null )  {
          // A non-String result fails the cast into the catch, and the name falls back to
          // "UnknownOperationName".
          operationName = (String) TibcoReflectionCache.getM_OperationContext_getOperationName(operationContext);
        }
      }
      if (isDebugEnabled) TibcoBWUtils.getLogger().debug("WebServicesFormatter:getOperationName: " + operationName);
    } catch ( Throwable bomb ) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);            
    }
    return ((operationName == null) || (operationName.trim().length() == 0) || (operationName.equals("UnknownOperationName"))) ? "UnknownOperationName" : operationName;
  }
}
