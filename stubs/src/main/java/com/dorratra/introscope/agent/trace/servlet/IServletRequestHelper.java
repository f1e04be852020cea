/* Plain stand-in of the APM agent's API (not its code): reads a servlet request. */
package com.dorratra.introscope.agent.trace.servlet;

public interface IServletRequestHelper {

    /** The request's application: its context path without the leading '/', or null. */
    String getApplicationName(Object request, Object servlet);
}
