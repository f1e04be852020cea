/*
 * Builds an incoming-service blame key that includes the operation name. The operation name is
 * read from the soaplet held in the invocation object's body field. getKey stores namespace,
 * service URI and operation name in the invocation data and returns a three-element key of name,
 * namespace and operation. Lookup failures are reported through handleError and become
 * "UnknownOperationName".
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesOperationFormatterHC extends WebServicesServerFormatterHC {
	public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";
	
	public WebServicesOperationFormatterHC(IAgent agent) {
		super(agent);
	}
	
	/**
	 * Follows the invocation object to its body soaplet and then to that soaplet's operation name
	 * field. A null at either step leaves the name null.
	 */
	public String getOperationName(InvocationData data){
		String operationName = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			Object soapApplication = data.getInvocationObject();
			if (soapApplication != null) 
			{
				Object soaplet =  TibcoReflectionCache.getFDefaultSoapApplicationBodySoaplet(soapApplication);
				if(soaplet != null)
					operationName = (String)TibcoReflectionCache.getFXDataAdapterSoapletOperationName(soaplet);
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getOperationName: " + operationName);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
		}

		if (operationName == null || operationName.trim().length() == 0 || operationName.equals("UnknownOperationName")) {
			operationName = "UnknownOperationName";
		}

		return operationName;
	}
	
	   /**
	    * Stores the three values under the shared tibcobw keys in the order namespace, service
	    * URI, operation name. It returns a key whose elements match those stored values, except
	    * for the service URI, which is not part of the key.
	    */
	   public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data)
	   {
	      String namespace = super.getNamespace(data);
	      data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
	      data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(data));
	      String operationName = getOperationName(data);
	      data.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operationName);
	      return ABlameComponent.getArrayInstance(new Object[] {name, namespace, operationName});
	   }
}
