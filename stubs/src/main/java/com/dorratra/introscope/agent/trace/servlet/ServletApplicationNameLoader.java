/*
 * Plain stand-in of the APM agent's API (not its code): appends a call's servlet application name to
 * a buffer: the one its servlet support holds, else the one of its request (parameter 0). Failures
 * are logged and leave the buffer as it was.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class ServletApplicationNameLoader {

    private final IModuleFeedbackChannel fFeedback;
    private final Module fModule;
    private final StringBuffer fBuffer;

    public ServletApplicationNameLoader(IModuleFeedbackChannel feedback, Module module, StringBuffer buffer) {
        fFeedback = feedback;
        fModule = module;
        fBuffer = buffer;
    }

    public void executeSafe(InvocationData data) {
        try {
            Object name = null;
            if (data.hasServletSupport()) {
                name = data.getServletSupport().servletParametersMap.get("Application Name");
            } else if (data.getInvocationParameterCount() > 0 && data.getInvocationParameterAsObject(0) != null) {
                Object request = data.getInvocationParameterAsObject(0);
                name = ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), fFeedback)
                        .getApplicationName(request, data.getInvocationObject());
            }
            if (name != null) {
                fBuffer.append(name);
            }
        } catch (RuntimeException e) {
            fFeedback.debug(fModule, "Cannot read the servlet application name", e);
        }
    }
}
