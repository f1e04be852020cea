/*
 * Expands the {namespace}, {servicename} and {operationname} placeholders in a trace name, using
 * values that subclasses extract from the invocation. INameFormatter_format checks each
 * placeholder in that order. For each one it reuses a value already stored under a fixed key in
 * the InvocationData, or else asks getNamespace, getServiceName or getOperationName; it then makes
 * the value resource-safe, stores it back and substitutes it. getClassFromInvocationObjectLoader
 * also uses the InvocationData as a cache, keyed by class name, and loads through the loader that
 * WSMUtils.setClassLoader returns.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.StringUtils;

/**
 * The base class for all Webservice name formatters.
 */
public abstract class ANameFormatter implements IWSNameFormatter, KConstants {
    /**
     * Set once in the constructor and exposed to subclasses through getAgent.
     */
    private final IAgent fAgent;

    /**
     * Construct an instance of one of the concrete name formatters;
     * 
     * @param agent
     * The agent
     */
    public ANameFormatter(IAgent agent) {
        fAgent = agent;
    }

    /**
     * This is a no-operation.
     * 
     * @param data
     * The invocation context
     * 
     * @return <code>UnknownService</code>
     */
    public String getServiceName(InvocationData data) {
        // The format method treats "UnknownService" as unresolved, so with this default it asks
        // again on every call that needs {servicename}.
        return "UnknownService";
    }

    public ClassLoader setClassLoader(ClassLoader cl, IAgent agent) {
        WSMUtils.getLogger().debug("anameformatter.setClassLoader()");
        // The returned loader is the one getClassFromInvocationObjectLoader loads through; a null
        // result makes that method skip loading.
        return WSMUtils.setClassLoader(cl, agent);
    }

    protected Class getClassFromInvocationObjectLoader(String className, InvocationData data)
    throws ClassNotFoundException {
        // The class name itself is the cache key in the invocation data, so a hit skips loader
        // resolution entirely.
        Class clazz = (Class) data.get(className);
        if (clazz == null) {
            String classNameString = data.getInvocationObject().getClass().getName();
            ClassLoader cl = data.getInvocationObject().getClass().getClassLoader();
            // When the invocation object's own class name contains "com.dorratra", its loader's parent
            // is used instead of that loader.
            if (classNameString.indexOf("com.dorratra") >= 0) {
                // use our delegating classloader
                cl = cl.getParent();
            }
            WSMUtils.getLogger().debug(
            "anameformatter.getClassFromInvocationObjectLoader(): "
            + data.getInvocationObject().getClass().getName());
            ClassLoader classLoader = setClassLoader(cl, getAgent());
            if (classLoader != null) {
                // A ClassNotFoundException propagates to the caller before the put, so a failed
                // load caches nothing and the next call tries again.
                clazz = classLoader.loadClass(className);
                data.put(className, clazz);
            } else {
                WSMUtils.getLogger().error("anameformatter, wsdmclassloader is null");
            }
        }
        // Null when the loader could not be obtained.
        return clazz;
    }

    protected IAgent getAgent() {
        return fAgent;
    }

    /**
     * Replaces the namespace, service name and operation name placeholders in
     * the given name, caching the resolved values in the invocation data.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        String namespace = null;
        String operationName = null;
        if (name != null) {
            if (name.indexOf("{namespace}", 0) >= 0) { // contains the given String
                namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
                // A cached "UnknownService" counts as missing, so resolution is retried until a
                // real namespace is found.
                if ((namespace == null) || (namespace.equals("UnknownService"))) {
                    namespace = getNamespace(data);
                    if (namespace == null) {
                        namespace = "UnknownService";
                    }
                }
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                // The resource-safe form is what gets cached, and a cached value is passed through
                // formatToBeResourceSafe again on later calls.
                data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespace);
                name = StringUtils.replace(name,
                "{namespace}",
                namespace);
            }
            // The local variable namespace is reused here to hold the service name.
            if (name.indexOf("{servicename}", 0) >= 0) { // contains the given String
                namespace = (String) data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
                if ((namespace == null) || (namespace.equals("UnknownService"))) {
                    namespace = getServiceName(data);
                    if (namespace == null) {
                        namespace = "UnknownService";
                    }
                }
                namespace = WSMUtils.formatToBeResourceSafe(namespace);
                data.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey", namespace);
                name = StringUtils.replace(name,
                "{servicename}",
                namespace);
            }

            if (name.indexOf("{operationname}", 0) >= 0) { // contains the given String

                // Same cache-or-resolve pattern as above, but with "UnknownOperationName" as the
                // unresolved marker.
                operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
                if ((operationName == null) || (operationName.equals("UnknownOperationName"))) {
                    operationName = getOperationName(data);
                    if (operationName == null) {
                        operationName = "UnknownOperationName";
                    }
                }
                operationName = WSMUtils.formatToBeResourceSafe(operationName);
                data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
                name = StringUtils.replace(name,
                "{operationname}",
                operationName);
            }

        }
        // A null name comes back as null, and a name without placeholders comes back unchanged
        // without touching data. For example, "{servicename}.{operationname}" with service "Calc"
        // and operation "add" gives "Calc.add" if formatting leaves those values as they are.
        return name;
    }
}
