/* Plain stand-in of the APM agent's API (not the agent's code): what the servlet tracer asks of a request. */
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

public interface IServletRequestHelper {

    Object getServletConfig(Object servlet);

    Object getServletContext(Object servlet);

    String getServletName(Object sc);

    String getServletContextName(Object sc);

    String safeGetServletContextName(Object servletContext);

    String safeGetServletContextStringIdentifier(Object servletContext, Object servletConfig);

    InputStream getResourceAsStream(Object sc, String contextPath);

    URL getResource(Object sc, String contextPath) throws MalformedURLException;

    String getRealPath(Object sc, String contextPath);

    Object getSession(boolean b, Object sc);

    String getId(Object s);

    String getApplicationName(Object servlet, Object context);

    Object get(Object servletRequest, Object servlet, Map parameterMap, LoaderContext loaderContext, Object key, String characterEncoding);

    Object getServletInputStream(Object servletRequest, byte[] buffer) throws IOException;

    Object getStoredRequestStream(Object servletRequest);

    String getRequestedSessionId(Object servletRequest);

    String getRequestURI(Object servletRequest);

    String getQueryString(Object servletRequest);

    String getAttribute(Object servletRequest, String attributeKey);

    String getContextPath(Object servletRequest);

    String getRemoteUser(Object servletRequest);

    String getMethod(Object servletRequest);

    String getHeader(Object servletRequest, String headerKey);

    Enumeration<String> getHeaderNames(Object servletRequest);

    Object[] getCookies(Object servletRequest);

    String getScheme(Object servletRequest);

    int getRemotePort(Object servletRequest);

    String getRemoteAddr(Object servletRequest);

    String getServletPath(Object servletRequest);

    String getServerName(Object servletRequest);

    String getLocalAddr(Object servletRequest);

    int getServerPort(Object servletRequest);

    String getProtocol(Object servletRequest);

    BufferedReader getReader(Object servletRequest);

    Map<String, String> getParameterMap(Object servletRequest, String characterEncoding);

    Map<String, String> getParameterMap(Object servletRequest);

    String getCharacterEncoding(Object servletRequest);

    Object getServerPortAsInteger(Object servletRequest);

    String getSessionAttribute(Object servletRequest, String parameterName);

    String getSessionValue(Object servletRequest, String parameterName);

    Set<String> getKeySet();

    Set<String> getPostKeySet();

    void setFeedback(IModuleFeedbackChannel feedbackChannel);

    String getBRTMbtParamter(Object servletRequest);

    String getExternalbtParamter(Object servletRequest);

    Map<String, String> getXWTGParamMap(Object servletRequest);

    Map<String, String> getHeaderParamMap(Object servletRequest);

    Map<String, String> getCookieMap(Object servletRequest);

    Set<String> getExtraKeySet();

    void setCharacterEncoding(Object servletRequest, String encodingType);
}
