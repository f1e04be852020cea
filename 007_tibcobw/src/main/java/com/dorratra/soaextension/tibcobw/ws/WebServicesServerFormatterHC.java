/*
 * Resolves a SOAP server call's namespace, service URI and operation name from the traced
 * invocation by reflection, each with its own Unknown fallback when a link is missing or a lookup
 * throws. getKey uses the first two: it stores namespace and URI in the invocation data under
 * fixed keys and builds a two-part blame key of name and namespace. The operation name is not part
 * of this key. WebServicesOperationFormatterHC extends this class and adds the operation name to
 * its key.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesServerFormatterHC
  extends BWGenericFormatterHC
{
  public static final String C_SoapServiceConfig = "SoapServiceConfig";
  
  public WebServicesServerFormatterHC(IAgent agent)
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
        // All namespace paths start at the header soaplet of the invocation object. A null at any
        // step leaves namespace null.
        Object headerSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_headerSoaplet(invObj);
        if (headerSoaplet != null)
        {
          Object m_config = TibcoReflectionCache.getF_XDataAdapterSoaplet_ISoapServiceConfig(headerSoaplet);
          if (m_config != null) {
            // The config is matched on its simple class name, ignoring case. SoapServiceConfig
            // gives the concrete WSDL namespace directly. Every other class name, including
            // subclasses, is read through the endpointName field and its namespace URI.
            if (m_config.getClass().getSimpleName().equalsIgnoreCase("SoapServiceConfig"))
            {
              namespace = (String)TibcoReflectionCache.getM_SoapServiceConfig_getConcreteWsdlNamespace(m_config);
            }
            else
            {
              // A null endpoint name leaves namespace null, so the result becomes
              // UnknownNamespace.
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
      // Any Throwable is reported and swallowed. namespace stays at whatever was assigned before
      // the failure, usually null, and then falls back.
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
    }
    namespace = namespace == null ? "UnknownNamespace" : namespace.trim().length() == 0 ? "UnknownNamespace" : namespace.equals("UnknownNamespace") ? "UnknownNamespace" : namespace;
    

    // The value has passed the fallback: null, blank or the literal UnknownNamespace give
    // UnknownNamespace. For example, "  " gives UnknownNamespace, while "urn:orders" is kept
    // unchanged and untrimmed.
    return namespace;
  }
  
  public String getWebServiceURI(InvocationData data)
  {
    String webServiceURI = null;
    

    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try
    {
      // The second argument of the traced call, index 1, is treated as the SOAP message. Its
      // transport context yields the transport URI.
      Object soapMessage = data.getInvocationParameterAsObject(1);
      if (soapMessage != null)
      {
        Object tCtx = TibcoReflectionCache.getM_SoapMessage_getTransportContext(soapMessage);
        if (tCtx != null)
        {
          Object tUri = TibcoReflectionCache.getM_TransportContext_getTransportUri(tCtx);
          if (tUri != null) {
            // The URI's toString text is the service name stored by getKey under ServiceNameKey.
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
    // Null, blank and the literal UnknownServiceName give UnknownServiceName. Other text is
    // returned with its whitespace intact.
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
        // The operation name is a field of the body soaplet, not of the header soaplet used for
        // the namespace.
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
    // The same three cases fall back to UnknownOperationName.
    operationName = operationName == null ? "UnknownOperationName" : operationName.trim().length() == 0 ? "UnknownOperationName" : operationName.equals("UnknownOperationName") ? "UnknownOperationName" : operationName;
    

    return operationName;
  }
  
  public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data)
  {
    // The namespace is resolved once and reused for both the stored value and the key, so the two
    // always match.
    String namespace = getNamespace(data);
    data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
    // The service URI is stored for later readers of the invocation data but is not part of the
    // key.
    data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(data));
    
    // With a name of Orders and a namespace of urn:orders, the key is the pair Orders and
    // urn:orders, so all operations of that service share one blame component.
    return ABlameComponent.getArrayInstance(new Object[] { name, namespace });
  }
}
