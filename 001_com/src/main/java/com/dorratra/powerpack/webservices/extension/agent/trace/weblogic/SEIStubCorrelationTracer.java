package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Used to insert the correlation header into a SEI stub's
 * request context HTTP headers.
 */
public class SEIStubCorrelationTracer extends ASingleInstanceTracerFactory {

    protected IModuleFeedbackChannel logger = null;
    /**
     * Set on any failure and never reset, so once the factory reports shut-off through
     * ITracerFactory_isShutoff, it stays shut off.
     */
    protected boolean isShutOff = false;

    private final IAgent agent;

    /**
     * Static, so it is shared by every instance. The class is resolved once, through the first
     * packet's class loader, and reused for every later packet.
     */
    protected static Class cachedHeadersClass = null;

    /**
     * This invocation property holds the request HTTP headers map.
     */
    protected static final String javaxWsHeadersKey = "javax.xml.ws.http.request.headers";

    /**
     * @param agent
     * The agent
     * @param parameters
     * The configuration of this tracer.
     * @param probe
     * The probe associated with this tracer.
     * @param context
     * A sample of the traced object.
     */
    public SEIStubCorrelationTracer(IAgent agent,
    AttributeListing parameters,
    ProbeIdentification probe,
    Object context) {
        super(agent, parameters, probe, context);
        this.agent = agent;
        logger = agent.IAgent_getModuleFeedback();
        WSMUtils.refreshLogLevels();
    }

    /**
     * Inserts the correlation ID that identifies the current trace into
     * the request HTTP headers held in the invocation properties of the
     * first invocation parameter, creating the headers map if missing.
     */
    public void ITracer_startTrace(int tracerIndex,
    InvocationData invocationContext) {
        WSMUtils.getLogger().debug("START:SEIStubCorrelationTracer.ITracer_startTrace()");
        Object objPacket;
        try {
            // get the Request context class
            objPacket = invocationContext.getInvocationParameterAsObject(0);
            // getField only finds public fields. A packet class without a public
            // invocationProperties field throws here, which shuts the tracer off.
            Field fldInvocation = objPacket.getClass().getField("invocationProperties");
            Map invocationProps = (Map) fldInvocation.get(objPacket);
            // This is the restricted HTTP headers. If present, use it.
            Map userHeaders = (Map) invocationProps.get(javaxWsHeadersKey);
            // An existing headers map is reused, so the correlation entry is added alongside the
            // caller's own headers.
            if (userHeaders == null) {
                // User didn't supply headers...well we need them, let's create a default headers object instance
                if (cachedHeadersClass == null) {
                    setHeadersClass(objPacket);
                }
                // setHeadersClass sets isShutOff when it can't load the class. Returning here
                // sends the request without a correlation header.
                if (isShutOff) {
                    return;
                }
                // The headers class needs an accessible no-argument constructor and must implement
                // Map, or the catch below shuts the tracer off.
                userHeaders = (Map) cachedHeadersClass.newInstance();
                invocationProps.put(javaxWsHeadersKey, userHeaders);
            }
            insertHTTPCorrelationInfo(userHeaders);
        } catch (Exception e) {
            isShutOff = true;
            WSMUtils.getLogger().error(new StringBuilder().append("SEIStubCorrelationTracer.ITracer_startTrace()")
            .append(". The tracer will be shut-off. ").append(e.getMessage()).toString());
            WSMUtils.getLogger().error(WSMUtils.dumpStackTrace(e));
            if (WSMUtils.getLogger().isDebugEnabled()) {
                WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace()" +
                ". The tracer will be shut-off.", e);
            }
        }
    }

    protected void insertHTTPCorrelationInfo(Map userHeaders) {
        // When insertion is disabled no header is added, and ITracer_finishTrace skips its
        // decrement under the same check.
        if (!WSMUtils.correlationHTTPInsertionEnabled()) {
            return;
        }
        String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace()" +
        " correlationString=" + correlationString);
        // header values are stored as lists of strings
        List correlationList = Collections.singletonList(correlationString);
        // Any existing "CorID" entry is replaced.
        userHeaders.put("CorID", correlationList);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return isShutOff;
    }

    public void ITracer_finishTrace(int tracerIndex,
    InvocationData invocationContext) {
        if (!WSMUtils.correlationHTTPInsertionEnabled()) {
            return;
        }
        // This runs whenever header insertion is enabled, under the same check as
        // insertHTTPCorrelationInfo.
        new CorrelationId().decrementCorrelationCount();
    }

    /**
     * Loads the configured headers class through the packet's own loader. On failure it leaves
     * cachedHeadersClass null and shuts the tracer off.
     */
    public void setHeadersClass(Object objPacket) {
        String headersClassName = WSMUtils.getJAXWSHeadersClassName();
        if (WSMUtils.getLogger().isDebugEnabled()) {
            WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace(): handle JAX-WS headers as " +
            headersClassName);
        }
        try {
            ClassLoader classLoader = objPacket.getClass().getClassLoader();
            // Passing true runs the class's static initializers during loading.
            cachedHeadersClass = Class.forName(headersClassName, true, classLoader);
        } catch (Exception ex) {
            WSMUtils.getLogger().error(new StringBuilder().append("SEIStubCorrelationTracer.ITracer_startTrace(): Unable to access JAX WS Headers class: ")
            .append(headersClassName).append(". The tracer will be shut-off. ").append(ex.getMessage()).toString());
            if (WSMUtils.getLogger().isDebugEnabled()) {
                WSMUtils.getLogger().debug(new StringBuilder().append("SEIStubCorrelationTracer.ITracer_startTrace(): Unable to access JAX WS Headers class: ")
                .append(headersClassName).append(". The tracer will be shut-off.").toString(), ex);
            }
            isShutOff = true;
        }
    }

}
