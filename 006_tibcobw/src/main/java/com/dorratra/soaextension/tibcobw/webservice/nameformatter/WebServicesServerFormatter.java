/*
 * Derives the namespace, web service URI and operation name of a server-side SOAP call by walking
 * TIBCO BW runtime objects through reflective accessors in TibcoReflectionCache. The namespace
 * path goes from the invocation object to the header soaplet, then to its service config, and
 * namespaceOfServiceConfig chooses how to read that config. The URI comes from the second
 * invocation argument's transport context, and the operation name comes from the body soaplet.
 * Each getter catches any exception, reports it through TibcoBWUtils.handleError, and swaps a null
 * or blank result for a fixed "Unknown..." placeholder, so callers always get a non-null string.
 */
package com.dorratra.soaextension.tibcobw.webservice.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;

import java.lang.reflect.InvocationTargetException;

/**
 * Holds no fields of its own, so each getter recomputes its result from the InvocationData it is
 * given.
 */
public class WebServicesServerFormatter extends BWGenericFormatter {

    /**
     * Compared case-insensitively with the config object's simple class name to choose how the
     * namespace is read.
     */
    public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";

    public WebServicesServerFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Any null link in the chain leaves namespace null, and the fallback below then turns it into
     * "UnknownNamespace".
     */
    @Override
    public String getNamespace(InvocationData data) {

        String namespace = null;
        // The debug level is sampled once per call, so a level change takes effect on the next
        // call.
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
            // A reflection failure or a bad String cast lands here, and the fallback below still
            // runs.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
        }
        // Fall back to "UnknownNamespace" if no namespace was found for this method.
        if (namespace == null || namespace.trim().length() == 0 || namespace.equals("UnknownNamespace")) {
            namespace = "UnknownNamespace";
        }
        // Never null: for example, a namespace of "  " trims to length 0 and becomes
        // "UnknownNamespace".
        return namespace;
    }

    /**
     * A config whose simple name is "SoapServiceConfig", in any letter case, yields its concrete
     * WSDL namespace. Any other config class yields the namespace URI of its endpoint name, or
     * null when that name is absent. Reflection exceptions propagate to getNamespace, which
     * catches them.
     */
    private String namespaceOfServiceConfig(Object mConfig) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, NoSuchFieldException {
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
     * Reads the transport URI of the SOAP message passed as the second argument and returns its
     * toString form.
     */
    @Override
    public String getWebServiceURI(InvocationData data) {
        String webServiceURI = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            // Index 1 is the second argument; a null there skips straight to the placeholder.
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
            // This reuses the same error key as getNamespace.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
        }
        if (webServiceURI == null || webServiceURI.trim().length() == 0
                || webServiceURI.equals("UnknownServiceName")) {
            webServiceURI = "UnknownServiceName";
        }
        return webServiceURI;
    }

    /**
     * Uses the body soaplet, while getNamespace uses the header soaplet of the same invocation
     * object.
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
            // A separate error key lets operation-name failures be told apart from namespace and
            // URI failures.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
        }
        if (operationName == null || operationName.trim().length() == 0
                || operationName.equals("UnknownOperationName")) {
            operationName = "UnknownOperationName";
        }
        return operationName;
    }

}
