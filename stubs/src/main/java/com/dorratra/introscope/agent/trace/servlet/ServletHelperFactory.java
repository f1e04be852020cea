/*
 * Plain stand-in of the APM agent's API (not its code): gives a helper that reads a servlet request
 * through its own methods (getContextPath).
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class ServletHelperFactory {

    public static IServletRequestHelper getServletHelper(Object request, ClassLoader loader,
            IModuleFeedbackChannel feedback) {
        return new IServletRequestHelper() {
            public String getApplicationName(Object request, Object servlet) {
                try {
                    String path = (String) request.getClass().getMethod("getContextPath").invoke(request);
                    return path == null ? null : path.startsWith("/") ? path.substring(1) : path;
                } catch (ReflectiveOperationException e) {
                    return null;
                }
            }
        };
    }
}
