/*
 * Derives the namespace, web service URI and operation name of a server-side SOAP call from TIBCO
 * BW runtime objects, using reflective accessors in TibcoReflectionCache, and turns them into a
 * blame key for the HC tracing path. getNamespace goes from the invocation object to the header
 * soaplet, then to the service config, which namespaceOfServiceConfig reads by class name.
 * getWebServiceURI reads the transport URI of the second invocation argument, and getOperationName
 * reads the body soaplet. Every getter catches exceptions, reports them to the agent, and falls
 * back to an "Unknown..." placeholder instead of returning null. getKey combines the first two
 * getters: it records both values in the InvocationData and builds the key from the name and the
 * namespace.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

/**
 * Declares no instance fields, so results depend only on the InvocationData passed to each call.
 */
public class WebServicesServerFormatterHC extends BWGenericFormatterHC {

    /**
     * Matched case-insensitively against the config's simple class name in
     * namespaceOfServiceConfig.
     */
    public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";

    public WebServicesServerFormatterHC(IAgent agent) {
        super(agent);
    }

    /**
     * A null invocation object, header soaplet or config leaves namespace null, which the fallback
     * below replaces.
     */
    @Override
    public String getNamespace(InvocationData data) {

        String namespace = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        try {
            Object invObj = data.getInvocationObject();
            if (invObj != null) {
                Object headerSoaplet = TibcoReflectionCache.getFDefaultSoapApplicationHeaderSoaplet(invObj);

                if (headerSoaplet != null) {
                    Object mConfig = TibcoReflectionCache
                            .getFXDataAdapterSoapletISoapServiceConfig(headerSoaplet);

                    if (mConfig != null) {
                        namespace = namespaceOfServiceConfig(mConfig);
                    }
                }
            }
            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getNamespace: " + namespace);
            }
        } catch (Exception bomb) {
            // Failures are reported with the agent held by the superclass, and execution continues
            // to the fallback.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
        }
        // Fall back to "UnknownNamespace" if no namespace was found for this method.
        if (namespace == null || namespace.trim().length() == 0 || namespace.equals("UnknownNamespace")) {
            namespace = "UnknownNamespace";
        }
        // Always non-empty: null, whitespace-only and missing values all come back as
        // "UnknownNamespace".
        return namespace;
    }

    /**
     * If the simple name is "SoapServiceConfig" (any case), the concrete WSDL namespace is
     * returned. Otherwise the namespace URI of the adapter endpoint name is returned, or null when
     * there is no endpoint name. Checked reflection exceptions are left for getNamespace to catch.
     */
    private String namespaceOfServiceConfig(Object mConfig) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        String namespace = null;
        // testing the class name of the config object.

        if (mConfig.getClass().getSimpleName().equalsIgnoreCase(
                C_SOAP_SERVICE_CONFIG)) {
            namespace = (String) (TibcoReflectionCache.getMSoapServiceConfigGetConcreteWsdlNamespace(mConfig));
        } else {
            Object endpointName = TibcoReflectionCache
                    .getFSoapServiceConfigAdapterEndpointName(mConfig);
            if (endpointName != null) {
                namespace = (String) TibcoReflectionCache.getMExpandedNameGetNamespaceURI(endpointName);
            }
        }
        return namespace;
    }

    /**
     * Follows the chain from the second argument to its transport context and then to the
     * transport URI, using the URI's toString form.
     */
    @Override
    public String getWebServiceURI(InvocationData data) {
        String webServiceURI = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            // Index 1 is the second argument of the traced call.
            Object soapMessage = data.getInvocationParameterAsObject(1);
            if (soapMessage != null) {
                Object tCtx = TibcoReflectionCache.getMSoapMessageGetTransportContext(soapMessage);
                if (tCtx != null) {
                    Object tUri = TibcoReflectionCache.getMTransportContextGetTransportUri(tCtx);
                    if (tUri != null) {
                        webServiceURI = tUri.toString();
                    }
                }
            }
            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getWebServiceURI: " + webServiceURI);
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
        }
        if (webServiceURI == null || webServiceURI.trim().length() == 0
                || webServiceURI.equals("UnknownServiceName")) {
            // An empty or whitespace URI string also ends up as "UnknownServiceName".
            webServiceURI = "UnknownServiceName";
        }
        return webServiceURI;
    }

    /**
     * Reads the operation name from the body soaplet of the invocation object and casts it to
     * String; a failed cast is caught below.
     */
    @Override
    public String getOperationName(InvocationData data) {
        String operationName = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            Object dSoapApplication = data.getInvocationObject();
            if (dSoapApplication != null) {
                Object xDataAdapSoaplet = TibcoReflectionCache
                        .getFDefaultSoapApplicationBodySoaplet(dSoapApplication);
                if (xDataAdapSoaplet != null) {
                    operationName = (String) TibcoReflectionCache
                            .getFXDataAdapterSoapletOperationName(xDataAdapSoaplet);
                }
            }
            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getOperationName: " + operationName);
            }
        } catch (Exception bomb) {
            // Uses its own error key, separate from the one shared by the namespace and URI
            // getters.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
        }
        if (operationName == null || operationName.trim().length() == 0
                || operationName.equals("UnknownOperationName")) {
            operationName = "UnknownOperationName";
        }
        return operationName;
    }

    /**
     * The namespace is computed once and reused for both the stored entry and the key, so the
     * header walk runs a single time. The service URI is stored but is not part of the key. For
     * example, name "Svc" and namespace "urn:a" give an array key of {"Svc", "urn:a"}. Since the
     * getters never return null, both stored entries are always non-null strings.
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data) {
        String namespace = getNamespace(data);
        data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
        data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", getWebServiceURI(data));
        return ABlameComponent.getArrayInstance(new Object[]{name, namespace});
    }
}
