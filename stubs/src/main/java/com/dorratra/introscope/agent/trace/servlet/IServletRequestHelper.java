/*
 * Plain stand-in of the APM agent's API (not the agent's code): what the servlet tracer asks of a
 * request. A helper gives the request's application; the agent's own helper reads nothing else.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * getApplicationName is the interface's only abstract method, and every other method has a default
 * body that throws UnsupportedOperationException, so an implementation such as the anonymous
 * helper in ServletHelperFactory needs to supply only getApplicationName, and any other call on it
 * fails at run time.
 */
public interface IServletRequestHelper {

    default Object getServletConfig(Object servlet) {
        throw new UnsupportedOperationException();
    }

    default Object getServletContext(Object servlet) {
        throw new UnsupportedOperationException();
    }

    default String getServletName(Object sc) {
        throw new UnsupportedOperationException();
    }

    default String getServletContextName(Object sc) {
        throw new UnsupportedOperationException();
    }

    default String safeGetServletContextName(Object servletContext) {
        throw new UnsupportedOperationException();
    }

    default String safeGetServletContextStringIdentifier(Object servletContext, Object servletConfig) {
        throw new UnsupportedOperationException();
    }

    default InputStream getResourceAsStream(Object sc, String contextPath) {
        throw new UnsupportedOperationException();
    }

    default URL getResource(Object sc, String contextPath) throws MalformedURLException {
        throw new UnsupportedOperationException();
    }

    default String getRealPath(Object sc, String contextPath) {
        throw new UnsupportedOperationException();
    }

    default Object getSession(boolean b, Object sc) {
        throw new UnsupportedOperationException();
    }

    default String getId(Object s) {
        throw new UnsupportedOperationException();
    }

    /** The request's application: its context path without the leading '/', or null. */
    String getApplicationName(Object request, Object servlet);

    default Object get(Object servletRequest, Object servlet, Map parameterMap, LoaderContext loaderContext, Object key, String characterEncoding) {
        throw new UnsupportedOperationException();
    }

    default Object getServletInputStream(Object servletRequest, byte[] buffer) throws IOException {
        throw new UnsupportedOperationException();
    }

    default Object getStoredRequestStream(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getRequestedSessionId(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getRequestURI(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getQueryString(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getAttribute(Object servletRequest, String attributeKey) {
        throw new UnsupportedOperationException();
    }

    default String getContextPath(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getRemoteUser(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getMethod(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getHeader(Object servletRequest, String headerKey) {
        throw new UnsupportedOperationException();
    }

    default Enumeration<String> getHeaderNames(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Object[] getCookies(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getScheme(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default int getRemotePort(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getRemoteAddr(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getServletPath(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getServerName(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getLocalAddr(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default int getServerPort(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getProtocol(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default BufferedReader getReader(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Map<String, String> getParameterMap(Object servletRequest, String characterEncoding) {
        throw new UnsupportedOperationException();
    }

    default Map<String, String> getParameterMap(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getCharacterEncoding(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Object getServerPortAsInteger(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getSessionAttribute(Object servletRequest, String parameterName) {
        throw new UnsupportedOperationException();
    }

    default String getSessionValue(Object servletRequest, String parameterName) {
        throw new UnsupportedOperationException();
    }

    default Set<String> getKeySet() {
        throw new UnsupportedOperationException();
    }

    default Set<String> getPostKeySet() {
        throw new UnsupportedOperationException();
    }

    default void setFeedback(IModuleFeedbackChannel feedbackChannel) {
        throw new UnsupportedOperationException();
    }

    default String getBRTMbtParamter(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default String getExternalbtParamter(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Map<String, String> getXWTGParamMap(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Map<String, String> getHeaderParamMap(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Map<String, String> getCookieMap(Object servletRequest) {
        throw new UnsupportedOperationException();
    }

    default Set<String> getExtraKeySet() {
        throw new UnsupportedOperationException();
    }

    default void setCharacterEncoding(Object servletRequest, String encodingType) {
        throw new UnsupportedOperationException();
    }
}
