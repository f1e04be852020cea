/*
 * Looks up an outbound call's namespace and service URI for a formatter that also builds blame
 * keys. getKey computes both values and stores them on the invocation data under fixed keys. It
 * then returns a key made of the activity name and the namespace. The lookups follow the
 * requestor's reflected fields and fall back to placeholders on null, blank or failed values.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServicesClientFormatterHC extends BWGenericFormatterHC  {
  private static final String C_SoapJmsRequestor = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

  public WebServicesClientFormatterHC(IAgent agent) {
    super(agent);
  }

  @Override
  public String getNamespace(InvocationData invocationData) {
    String namespace = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null) {
        Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(invocationObj);
        if (requestor != null) {
          // The service configuration held by the requestor carries the WSDL namespace.
          Object service = TibcoReflectionCache.getF_SoapRequestor_ISoapServiceConfig(requestor);
          if (service != null) {
            namespace = (String) TibcoReflectionCache.getF_SoapCommonConfig_wsdlNamespace(service);
          }
        }
      }
      if (isDebugEnabled)
        TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
    } catch (Throwable bomb) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
    }
    // A null or whitespace-only namespace returns "UnknownNamespace", so the key built in getKey
    // always holds a string.
    return ((namespace == null) || (namespace.trim().length() == 0) || (namespace.equals("UnknownNamespace"))) ? "UnknownNamespace" : namespace;
  }

  @Override
  public String getWebServiceURI(InvocationData invocationData) {
    String webServiceURI = null;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    try {
      Object invocationObj = invocationData.getInvocationObject();
      if (invocationObj != null) {
        Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(invocationObj);
        if (requestor != null) {
          // A case-insensitive match on the requestor's class name chooses between the JMS engine
          // map and the endpoint configuration.
          if (requestor.getClass().getName().equalsIgnoreCase(C_SoapJmsRequestor)) {
            Object engineConfig = TibcoReflectionCache.getF_SoapRequestor_SoapEngineConfig(requestor);
            if (engineConfig != null) {
              Map urlToServiceConfigListMap = (Map) TibcoReflectionCache.getF_SoapEngineConfig_urlToServiceConfigListMap(engineConfig);
              if (urlToServiceConfigListMap != null) {
                Collection col = urlToServiceConfigListMap.keySet();
                Iterator itr = col.iterator();
                // Only the last key the map iterates is kept; an empty map leaves the URI null,
                // and the placeholder is returned.
                while (itr.hasNext()) {
                  webServiceURI = itr.next().toString();
                }
              }
            }
          } else {
            Object endpointConfig = TibcoReflectionCache.getF_SoapHttpRequestor_SoapEndpointConfig(requestor);
            if (endpointConfig != null) {
              webServiceURI = (String) TibcoReflectionCache.getF_SoapEndpointConfiguration_kString(endpointConfig);
            }
          }
        }
      }
      if (isDebugEnabled)
        TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
    } catch (Throwable bomb) {
      TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
    }
    // Uses the same fallback as getNamespace, with "UnknownServiceName".
    return ((webServiceURI == null) || (webServiceURI.trim().length() == 0) || (webServiceURI.equals("UnknownServiceName"))) ? "UnknownServiceName" : webServiceURI;
  }

  public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String activityName, InvocationData invocationData) {
    String namespace = getNamespace(invocationData);
    // The namespace is computed once and reused for both the stored value and the key, so the two
    // always match.
    invocationData.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
    invocationData.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(invocationData));
    // The key holds only the activity name and namespace. The service URI is stored on the
    // invocation data but is not part of the key.
    return ABlameComponent.getArrayInstance(new Object[]{activityName, namespace});
  }
}
