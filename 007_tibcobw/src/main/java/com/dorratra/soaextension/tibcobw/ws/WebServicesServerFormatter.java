/*
 * Derives the naming parts of a SOAP server call by reflection over the objects of the traced
 * invocation. The WSDL namespace comes from the header soaplet's service configuration, the
 * service URI from the transport context of the second invocation argument, and the operation name
 * from the body soaplet. Each lookup runs on its own and catches any Throwable, reporting it
 * through the shared error handler. It then substitutes a fixed Unknown name, so a lookup that
 * completes returns a non-null, non-blank string.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;

public class WebServicesServerFormatter
  extends BWGenericFormatter
{
  public static final String C_SoapServiceConfig = "SoapServiceConfig";
  
  public WebServicesServerFormatter(IAgent agent)
  {
    super(agent);
  }
  
  public String getNamespace(InvocationData data)
  {
    String namespace = null;
    

    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try
    {
      Object invObj = data.getInvocationObject();
      if (invObj != null)
      {
        // Every namespace path starts at the header soaplet of the invocation object. A null at
        // any link in the chain leaves namespace null and leads to the fallback.
        Object headerSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_headerSoaplet(invObj);
        if (headerSoaplet != null)
        {
          Object m_config = TibcoReflectionCache.getF_XDataAdapterSoaplet_ISoapServiceConfig(headerSoaplet);
          if (m_config != null) {
            // The class is matched by simple name, ignoring case. A config named SoapServiceConfig
            // gives its concrete WSDL namespace directly. Any other config class, including a
            // subclass with a different name, is read through its endpointName field instead.
            if (m_config.getClass().getSimpleName().equalsIgnoreCase("SoapServiceConfig"))
            {
              namespace = (String)TibcoReflectionCache.getM_SoapServiceConfig_getConcreteWsdlNamespace(m_config);
            }
            else
            {
              // The endpoint name is an expanded name, and its namespace URI becomes the
              // namespace. A null endpoint leaves namespace null.
              Object endpointName = TibcoReflectionCache.getF_SoapServiceConfigAdapter_endpointName(m_config);
              if (endpointName != null) {
                namespace = (String)TibcoReflectionCache.getM_ExpandedName_getNamespaceURI(endpointName);
              }
            }
          }
        }
      }
      if (isDebugEnabled) {
        TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getNamespace: " + namespace);
      }
    }
    catch (Throwable bomb)
    {
      // Namespace and URI failures share this error code, so the code alone does not tell which
      // lookup failed.
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
    }
    namespace = namespace == null ? "UnknownNamespace" : namespace.trim().length() == 0 ? "UnknownNamespace" : namespace.equals("UnknownNamespace") ? "UnknownNamespace" : namespace;
    

    // The value has already passed the fallback. For example, "  " becomes UnknownNamespace, while
    // "urn:orders" is returned unchanged.
    return namespace;
  }
  
  public String getWebServiceURI(InvocationData data)
  {
    String webServiceURI = null;
    

    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try
    {
      // Index 1 is the second argument of the traced call, read as the SOAP message. Its transport
      // context supplies the URI.
      Object soapMessage = data.getInvocationParameterAsObject(1);
      if (soapMessage != null)
      {
        Object tCtx = TibcoReflectionCache.getM_SoapMessage_getTransportContext(soapMessage);
        if (tCtx != null)
        {
          Object tUri = TibcoReflectionCache.getM_TransportContext_getTransportUri(tCtx);
          if (tUri != null) {
            // The URI object is converted with toString, and that text becomes the service name.
            webServiceURI = tUri.toString();
          }
        }
      }
      if (isDebugEnabled) {
        TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getWebServiceURI: " + webServiceURI);
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
    }
    // Null, blank and the literal UnknownServiceName all give UnknownServiceName. Other values
    // keep any surrounding whitespace.
    webServiceURI = webServiceURI == null ? "UnknownServiceName" : webServiceURI.trim().length() == 0 ? "UnknownServiceName" : webServiceURI.equals("UnknownServiceName") ? "UnknownServiceName" : webServiceURI;
    

    return webServiceURI;
  }
  
  public String getOperationName(InvocationData data)
  {
    String operationName = null;
    

    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try
    {
      Object dSoapApplication = data.getInvocationObject();
      if (dSoapApplication != null)
      {
        // The operation comes from the body soaplet, whereas the namespace above comes from the
        // header soaplet.
        Object xDataAdapSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_bodySoaplet(dSoapApplication);
        if (xDataAdapSoaplet != null) {
          operationName = (String)TibcoReflectionCache.getF_XDataAdapterSoaplet_operationName(xDataAdapSoaplet);
        }
      }
      if (isDebugEnabled) {
        TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getOperationName: " + operationName);
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
    }
    operationName = operationName == null ? "UnknownOperationName" : operationName.trim().length() == 0 ? "UnknownOperationName" : operationName.equals("UnknownOperationName") ? "UnknownOperationName" : operationName;
    

    return operationName;
  }
}
