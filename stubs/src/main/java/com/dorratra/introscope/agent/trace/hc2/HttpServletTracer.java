/*
 * Plain stand-in of the APM agent's API (not the agent's code): the front end of an HTTP request. It
 * asks the request helper for the request's URL and names the front end after the directive's template
 * (formatted), or "Frontends|Apps|<application>|URLs|Default" without one; the URL, server, port and
 * method go to the trace, and a correlation id the request carries (header CorID) is adopted.
 * setServletSupport is the agent's own servlet tracing: it reads the call's request (parameter 0),
 * its application name and URI.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletSupport;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import standin.ThreadState;

public class HttpServletTracer extends FrontendTracer {

    public HttpServletTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public static void setServletSupport(String encoding, IAgent agent, InvocationData data) {
        if (data.getInvocationParameterCount() == 0 || data.getInvocationParameterAsObject(0) == null) {
            return;
        }
        Object request = data.getInvocationParameterAsObject(0);
        ServletSupport support = new ServletSupport();
        support.servletParametersMap.put("Application Name", ServletHelperFactory.getServletHelper(request,
                request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback())
                .getApplicationName(request, data.getInvocationObject()));
        try {
            support.servletParametersMap.put("URL", request.getClass().getMethod("getRequestURI").invoke(request));
        } catch (ReflectiveOperationException e) {
            // a request without a URI
        }
        data.setServletSupport(support);
    }

    protected IServletRequestHelper getHttpServletRequestHelper(InvocationData data, IAgent agent, Object request) {
        return null;
    }

    protected Object getHttpRequestObject(InvocationData data) {
        return data.getInvocationObject();
    }

    protected String getComponentName(InvocationData data) {
        Object request = getHttpRequestObject(data);
        IServletRequestHelper helper = getHttpServletRequestHelper(data, getAgent(), request);
        if (helper == null) {
            return super.getComponentName(data);
        }
        ThreadState.get().getTraceParameters().put("URL", helper.getRequestURI(request));
        ThreadState.get().getTraceParameters().put("Server Name", helper.getServerName(request));
        ThreadState.get().getTraceParameters().put("Server Port", String.valueOf(helper.getServerPort(request)));
        ThreadState.get().getTraceParameters().put("HTTP Method", helper.getMethod(request));
        String correlationId = helper.getHeader(request, "CorID");
        if (correlationId != null) {
            new CorrelationId(correlationId, true);
        }
        return getNameParameter() == null || getNameParameter().isEmpty()
                ? "Frontends|Apps|" + helper.getApplicationName(null, null) + "|URLs|Default" : super.getComponentName(data);
    }
}
