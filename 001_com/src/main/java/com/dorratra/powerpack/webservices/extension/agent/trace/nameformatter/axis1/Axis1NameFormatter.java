/*
 * Resolves web service names for Axis 1.x calls by reflection on the first invocation parameter,
 * used as the message context. getNamespace first tries the namespace of the operation's element
 * QName. It then falls back to the first SOAP body child element whose getNamespaceURI call does
 * not throw. getServiceName reads the target service, and getOperationName uses the operation's
 * name, then its element QName local part. Each lookup catches any Throwable and passes it to
 * WSMUtils.handleException. A null or empty result becomes "UnknownService" or
 * "UnknownOperationName", which the inherited format method treats as unresolved and retries.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis1;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;

/**
 * Name formatter to extract names from Axis 1.x Servers.
 */
public class Axis1NameFormatter extends ANameFormatter {
    /**
     * Taken from the agent in the constructor and used for the debug output in the lookups.
     */
    protected IModuleFeedbackChannel logger;

    /**
     * Construct an instance of <code>Axis1NameFormatter</code>
     * 
     * @param agent
     * The agent
     */
    public Axis1NameFormatter(IAgent agent) {
        super(agent);
        logger = agent.IAgent_getModuleFeedback();
        // Log levels are refreshed once per instance, at construction.
        WSMUtils.refreshLogLevels();
    }

    public String getNamespace(InvocationData data) {
        String namespaceURI = null;
        Object messageContext = null;

        try {
            if (logger.isDebugEnabled()) { logger.debug("Axis1NameFormatter::getNamespace"); }

            // Parameter 0 is treated as the message context; when it is null, no lookup runs and
            // the result is "UnknownService".
            messageContext = data.getInvocationParameterAsObject(0);

            if (messageContext != null) {
                // first try to get namespace if using the doc/lit style or wrapped doc/lit style
                Object operationDesc = WSMUtils.invokeMethodOnObject(messageContext, "getOperation");
                // Each step of this chain is reached only when the previous one returned non-null.
                if (operationDesc != null) {
                    Object opqname = WSMUtils.invokeMethodOnObject(operationDesc, "getElementQName");
                    if (opqname != null) {
                        namespaceURI = (String) WSMUtils.invokeMethodOnObject(opqname, "getNamespaceURI");
                    }
                }

                // if that didn't work then try the following approach
                // This is used if using rpc/lit style
                if ((namespaceURI == null) || (namespaceURI.equals(""))) {
                    // i.e. MessageContext.getMessage.getSOAPPart.getEnvelope().getBody().getChildElements().next()
                    // and calling getNamespaceURI() on that

                    Object message = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
                    // Each result feeds the next reflective call directly; any Throwable raised
                    // along this chain is handled by the outer catch.
                    Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
                    Object envelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
                    Object soapBody = WSMUtils.invokeMethodOnObject(envelope, "getBody");
                    Iterator iter = (Iterator) WSMUtils.invokeMethodOnObject(soapBody, "getChildElements");
                    if (iter != null) {
                        while (iter.hasNext()) {
                            Object element = iter.next();
                            if ((logger != null) && (logger.isDebugEnabled())) {
                                logger.debug("Axis1NameFormatter::getNamespace in while element.getClass().getName()=" +
                                element.getClass().getName());
                            }
                            // A per-element try means an element whose call throws is logged and
                            // skipped. The loop breaks after the first call that returns, even if
                            // it returned null or empty.
                            try {
                                namespaceURI = (String) WSMUtils.invokeMethodOnObject(element, "getNamespaceURI");
                                break;
                            } catch (Throwable e) {
                                logger.debug("Axis1NameFormatter::getNamespace in while, no getNamespaceURI");
                            }
                        }
                    } 
                }
            }
        } catch (Throwable bomb) {
            // The exception message includes the current thread and the message context's class,
            // followed by the Throwable itself.
            final String message = Thread.currentThread() +
            " Caught unexpected exception while resolving web service operation namespace URI from " +
            messageContext.getClass() + " " + bomb;
            WSMUtils.handleException(getAgent(), message, bomb);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Axis1NameFormatter:: namespaceURI= " + namespaceURI);
        }
        // Null and the empty string both map to "UnknownService".
        return (namespaceURI != null) && (!namespaceURI.equals("")) ? namespaceURI : "UnknownService";
    }

    public String getServiceName(InvocationData data) {
        String serviceURI = null;
        Object messageContext = null;
        try {
            messageContext = data.getInvocationParameterAsObject(0);
            if (messageContext != null) {
                // The target service as reported by the message context is used as the service
                // name.
                serviceURI = (String) WSMUtils.invokeMethodOnObject(messageContext, "getTargetService");
                
            }
        } catch (Throwable bomb) {
            final String message = Thread.currentThread() +
            " Caught unexpected exception while resolving web service operation namespace URI from " +
            messageContext.getClass() + " " + bomb;
            WSMUtils.handleException(getAgent(), message, bomb);
        }
        return (serviceURI != null) && (!serviceURI.equals("")) ? serviceURI : "UnknownService";
    }

    public String getOperationName(InvocationData data) {
        String operationName = null;
        Object messageContext = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Axis1NameFormatter::getOperationName");
            }

            messageContext = data.getInvocationParameterAsObject(0);
            
            if (messageContext != null) {
                // first try the operation's name, then the local part of its element QName
                Object operationDesc = WSMUtils.invokeMethodOnObject(messageContext, "getOperation");
                if (operationDesc != null) {
                    // The operation's own name is preferred. For example, with a name of "" and an
                    // element QName local part of "getQuote", the result is "getQuote".
                    operationName = (String) WSMUtils.invokeMethodOnObject(operationDesc, "getName");
                    if ((operationName == null) || (operationName.equals(""))) {
                        Object opqname = WSMUtils.invokeMethodOnObject(operationDesc, "getElementQName");
                        if (opqname != null) {
                            operationName = (String) WSMUtils.invokeMethodOnObject(opqname, "getLocalPart");
                        }
                    }
                }
            }
        } catch (Throwable bomb) {
            final String message = Thread.currentThread() +
            " Caught unexpected exception while resolving web service operation namespace URI from " +
            messageContext.getClass() + " " + bomb;
            WSMUtils.handleException(getAgent(), message, bomb);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Axis1NameFormatter:: operationName= " + operationName);
        }
        // A null or empty name becomes "UnknownOperationName", which the base format method treats
        // as unresolved.
        return (operationName != null) && (!operationName.equals("")) ? operationName
        : "UnknownOperationName";
    }

    public String INameFormatter_format(String name, InvocationData data) {
        // Placeholder handling and caching are inherited unchanged; only the three lookups above
        // are specific to Axis 1.
        return super.INameFormatter_format(name, data);
    }

}
