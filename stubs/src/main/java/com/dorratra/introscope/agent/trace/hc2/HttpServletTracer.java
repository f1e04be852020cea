/*
 * Plain stand-in of the APM agent's API (not its code): the agent's servlet tracing. setServletSupport
 * reads the call's request (parameter 0): its application name and URI.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletSupport;

public class HttpServletTracer {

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
}
