/*
 * Adds the operation name to the outbound blame key. getOperationName reads the operation from the
 * activity's requestor. getKey stores the namespace, service URI and operation on the invocation
 * data, then returns a three-part key of activity name, namespace and operation.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesClientOPFormatterHC extends WebServicesClientFormatterHC {
    private static final String C_SoapJmsRequestor = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

    public WebServicesClientOPFormatterHC(IAgent agent) {
        super(agent);
    }

    @Override
    public String getOperationName(InvocationData invocationData) {
        String operationName = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            Object invocationObj = invocationData.getInvocationObject();
            if (invocationObj != null) {
                Object requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(invocationObj);
                if (requestor != null) {
                    // A non-String value fails the cast into the catch and leaves the name null,
                    // so "UnknownOperationName" is returned.
                    operationName = (String) TibcoReflectionCache.getF_SoapRequestor_operationName(requestor);
                }
            }
            if (isDebugEnabled)
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
        }
        // Blank or missing names become the placeholder, so the third key part is never null.
        return ((operationName == null) || (operationName.trim().length() == 0) || (operationName.equals("UnknownOperationName"))) ? "UnknownOperationName" : operationName;
    }

    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String activityName, InvocationData invocationData) {
        String namespace = getNamespace(invocationData);
        invocationData.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
        // Namespace and service URI are stored under the same keys as in the parent's getKey; the
        // operation name is added below.
        invocationData.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(invocationData));

        String operation = getOperationName(invocationData);
        invocationData.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operation);

        // Calls that differ only in operation get separate keys here, unlike with the parent's
        // two-part key.
        return ABlameComponent.getArrayInstance(new Object[]{activityName, namespace, operation});
    }
}
