/*
 * Extends the HC client formatter so the blame-component key also carries the operation name.
 * getKey resolves and stores namespace, service URI and operation name in the invocation data. It
 * then builds a three-element key from the given name, the namespace and the operation name.
 * Failures while reading the operation name are reported through handleError and fall back to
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

public class WebServicesClientOPFormatterHC extends WebServicesClientFormatterHC {

	public WebServicesClientOPFormatterHC(IAgent agent) {
		super(agent);
	}

	/**
	 * Reads the operation name from the send-receive activity's requestor by reflection, stopping
	 * at the first null link.
	 */
	public String getOperationName(InvocationData data) {
		String operationName = null;
		Object soapSendReceive = null;
		Object requestor = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {
					operationName = (String) TibcoReflectionCache.getFSoapRequestorOperationName(requestor);
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
		}
		if ((operationName == null) || (operationName.trim().length() == 0) || (operationName.equals("UnknownOperationName"))) {
			operationName = "UnknownOperationName";
		}

		return operationName;
	}

	/**
	 * Replaces the parent's two-element key with a three-element one. The namespace and service
	 * URI are still stored first under the same keys the parent uses.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel moduleFeedbackChannel, String name, InvocationData invocationdata) {
		String namespace = getNamespace(invocationdata);
		invocationdata.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
		invocationdata.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(invocationdata));

		// Resolved after the namespace and URI, so it repeats the activity-to-requestor lookup a
		// third time. The value is both stored and placed last in the key.
		String operationName = getOperationName(invocationdata);
		invocationdata.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operationName);

		return ABlameComponent.getArrayInstance(new Object[] { name, namespace, operationName });
	}
}
