/*
 * Extends the server-side SOAP formatter so that the blame key also carries the operation name.
 * getKey resolves the namespace and the service URI through the inherited lookups and stores each
 * in the invocation data under fixed keys. It then resolves the operation name from the body
 * soaplet, stores it too, and builds a three-part key of name, namespace and operation.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesOperationFormatterHC
  extends WebServicesServerFormatterHC
{
  public static final String C_SoapServiceConfig = "SoapServiceConfig";
  
  public WebServicesOperationFormatterHC(IAgent agent)
  {
    super(agent);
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
        // The operation name is read reflectively from the body soaplet of the invoked application
        // object. A missing object or soaplet leaves the name null, and the fallback below turns
        // that into UnknownOperationName.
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
    // Null, blank and the literal fallback all give UnknownOperationName. Any other value is
    // returned untrimmed, so " getQuote " keeps its spaces.
    operationName = operationName == null ? "UnknownOperationName" : operationName.trim().length() == 0 ? "UnknownOperationName" : operationName.equals("UnknownOperationName") ? "UnknownOperationName" : operationName;
    

    return operationName;
  }
  
  public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data)
  {
    String namespace = super.getNamespace(data);
    data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
    data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(data));
    String operationName = getOperationName(data);
    data.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operationName);
    
    // The parent key holds only name and namespace. Adding the operation gives calls to different
    // operations of one service separate blame components.
    return ABlameComponent.getArrayInstance(new Object[] { name, namespace, operationName });
  }
}
