/*
 * Adapts a webMethods request state object to the agent's servlet request helper interface, so the
 * generic servlet tracing code can read request data without a real servlet. The central method,
 * get, maps a string key to a field getter or to a parameter accessor supplied by the loader
 * context. Only a few getters read live data. URL, server name, local address and port are read by
 * reflection from the state object given to the constructor, and headers are read by reflection
 * from the request argument. The other getters return null, empty values or fixed values such as
 * "Webmethods" and "POST", and reflection failures become "Unknown", 0 or null instead of
 * exceptions.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2.http;

import com.dorratra.introscope.agent.trace.servlet.IDirectParameterAccessor;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStateServletHelper implements IServletRequestHelper {

	/**
	 * Object queried by reflection for getReqUrl, getLocalHost and getLocalPort; when it is null
	 * those getters return "Unknown" or 0 without calling anything.
	 */
	Object state;
	String url;
	public static final String UNKNOWN = "Unknown";
	/**
	 * Standard keys reported by getKeySet; each one has its own equals branch in get, and the set
	 * is shared by every instance.
	 */
	private static final Set<String> keySet = new HashSet<String>();
	/**
	 * Key reported by getPostKeySet; get answers this key with null, so no post data is ever
	 * produced.
	 */
	private static final Set<String> postKeySet = new HashSet<String>();
	/**
	 * Keys reported by getExtraKeySet; each maps to a getter in get that returns null in this
	 * class.
	 */
	private static final Set<String> extraKeySet = new HashSet<String>();

	static {
		keySet.add("Context Path");
		keySet.add("Scheme");
		keySet.add("Server Name");
		keySet.add("Server Port");
		keySet.add("URL");
		keySet.add("URL Query");
		keySet.add("Refering URL");
		keySet.add("CorGUID");
		keySet.add("Session ID");
		keySet.add("Application Name");
		keySet.add("HTTP Method");
		keySet.add("Remote Client Address");
		keySet.add("User ID");

		extraKeySet.add("introscope.agent.HttpServletTracer.headerParameters");
		extraKeySet.add("XWTG");
		extraKeySet.add("introscope.agent.HttpServletTracer.cookieParameters");

		postKeySet.add("introscope.agent.HttpServletTracer.postParameters");
	}

	public HTTPStateServletHelper(Object _state, String _url) {

		super();
		this.state = _state;
		this.url = _url;

	}

	@Override
	public Object getServletConfig(Object servlet) {
		return null;
	}

	@Override
	public Object getServletContext(Object servlet) {
		return null;
	}

	@Override
	public String getServletName(Object sc) {
		return "Webmethods";
	}

	@Override
	public String getServletContextName(Object sc) {
		return null;
	}

	@Override
	public String safeGetServletContextName(Object servletContext) {
		return null;
	}

	@Override
	public String safeGetServletContextStringIdentifier(Object servletContext,
			Object servletConfig) {
		return null;
	}

	@Override
	public InputStream getResourceAsStream(Object sc, String contextPath) {
		return null;
	}

	@Override
	public URL getResource(Object sc, String contextPath)
			throws MalformedURLException {
		return null;
	}

	@Override
	public String getRealPath(Object sc, String contextPath) {
		return null;
	}

	@Override
	public Object getSession(boolean b, Object sc) {
		return null;
	}

	@Override
	public String getId(Object s) {
		return null;
	}

	@Override
	public String getApplicationName(Object servlet, Object context) {
		return "Webmethods";
	}

	/**
	 * Resolves one key to a value. Keys with a header, request attribute, session attribute or
	 * request parameter prefix go to the accessor that loaderContext registered for that exact
	 * key. Fixed keys go to the matching getter here. A null key, a non-String key or an unmatched
	 * string gives null.
	 */
	@Override
	public Object get(Object servletRequest, Object servlet,
			Map parameterMap,
			LoaderContext loaderContext, Object key, String characterEncoding) {
		if (key == null) {
			return null;
		}
		if (key instanceof String) {
			String strKey = key.toString();
			// Every getter and accessor runs inside this try, so any failure except ThreadDeath
			// turns into a null result for the key.
			try {

				if (strKey.startsWith("httprequest.header.")) {
					return activateAccessor(servletRequest, loaderContext,
							(IDirectParameterAccessor) loaderContext
									.getAccessor(strKey), parameterMap);
				} else if (strKey.startsWith("httprequest.attribute.")) {
					return activateAccessor(servletRequest, loaderContext,
							(IDirectParameterAccessor) loaderContext
									.getAccessor(strKey), parameterMap);
				} else if (strKey.startsWith("httpsession.attribute.")) {
					return activateAccessor(servletRequest, loaderContext,
							(IDirectParameterAccessor) loaderContext
									.getAccessor(strKey), parameterMap);
				} else if (strKey.startsWith("httprequest.parameter.")) {
					// The map is filled only when it is empty, so entries from an earlier call are
					// kept; getParameterMap returns null here, so an empty map stays empty.
					if (parameterMap.isEmpty()) {
						Map<String, String> requestParams = getParameterMap(
								servletRequest, characterEncoding);
						if (requestParams != null) {
							parameterMap.putAll(requestParams);
						}
					}
					return activateAccessor(servletRequest, loaderContext,
							(IDirectParameterAccessor) loaderContext
									.getAccessor(strKey), parameterMap);
				} else if (strKey
						.equals("introscope.agent.HttpServletTracer.postParameters")) {
					return null;
				} else if (strKey.equals("User ID")) {
					// The user ID accessor receives this helper, so any request reads it makes
					// come back through the getters below.
					return loaderContext.getUserIdAccessor()
							.IUserIDAccessor_accessUserID(this,
									servletRequest);
				} else if (strKey.equals("Context Path")) {
					return getContextPath(servletRequest);
				} else if (strKey.equals("Scheme")) {
					return getScheme(servletRequest);
				} else if (strKey.equals("Server Port")) {
					// The int port becomes text, for example 5555 gives "5555"; with a null state
					// the port is 0 and the result is "0".
					return Integer.toString(getServerPort(servletRequest));
				} else if (strKey.equals("Remote Client Address")) {
					return getRemoteAddr(servletRequest);
				} else if (strKey.equals("Server Name")) {
					return getServerName(servletRequest);
				} else if (strKey.equals("URL")) {
					return getRequestURI(servletRequest);
				} else if (strKey.equals("URL Query")) {
					return getQueryString(servletRequest);
				} else if (strKey
						.equals("Refering URL")) {
					return getHeader(servletRequest, "Referer");
				} else if (strKey.equals("CorGUID")) {
					String corGuid = getAttribute(servletRequest, strKey);
					// A GUID of "0" counts as absent; getAttribute returns null here, so this
					// branch currently yields null.
					if (corGuid == null || corGuid.equals("0")) {
						return null;
					} else {
						return corGuid;
					}
				} else if (strKey.equals("Session ID")) {
					return getObject(servletRequest);
				} else if (strKey
						.equals("Application Name")) {
					// Both calls return null in this class, so "Application Name" resolves to
					// null.
					return getServletContextName(getServletConfig(servlet));
				} else if (strKey.equals("HTTP Method")) {
					return getMethod(servletRequest);
				} else if (strKey
						.equals("introscope.agent.HttpServletTracer.headerParameters")) {
					return getHeaderParamMap(servletRequest);
				} else if (strKey.equals("XWTG")) {
					return getXWTGParamMap(servletRequest);
				} else if (strKey
						.equals("introscope.agent.HttpServletTracer.cookieParameters")) {
					return getCookieMap(servletRequest);
				} else if (strKey.equals("x-apm-bt")) {
					return getExternalbtParamter(servletRequest);
				} else if (strKey.equals("x-apm-bt")) {
					return getBRTMbtParamter(servletRequest);
				}

			} catch (ThreadDeath e) {
				throw e;
			} catch (Throwable th) {
				return null;
			}

		} else {
			return null;
		}
		// Reached by any String key that matches no branch.
		return null;
	}

	/**
	 * Returns null when no accessor is registered for the key; otherwise the accessor receives
	 * this helper, the request and the shared parameter map.
	 */
	private Object activateAccessor(Object servletRequest,
			LoaderContext loaderContext, IDirectParameterAccessor accessor,
			Map parameterMap) {
		if (accessor != null) {
			return accessor.IParameterAccessor_accessParameter(this,
					servletRequest, loaderContext, parameterMap);
		} else {
			return null;
		}
	}

	// Session id from the session, falling back to the requested session id
	private Object getObject(Object servletRequest) {
		Object sess;
		try {
			// getSession and getId both return null here, so the normal result is null; the
			// requested-session-id fallback runs only if one of them throws.
			sess = getSession(false, servletRequest);
			return getId(sess);
		} catch (ThreadDeath e) {
			throw e;
		} catch (Throwable th) {
			try {
				return getRequestedSessionId(servletRequest);
			} catch (ThreadDeath e) {
				throw e;
			} catch (Throwable throwable) {

			}
		}

		return null;
	}

	@Override
	public Object getServletInputStream(Object servletRequest, byte[] buffer)
			throws IOException {
		return null;
	}

	@Override
	public Object getStoredRequestStream(Object servletRequest) {
		return null;
	}

	@Override
	public String getRequestedSessionId(Object servletRequest) {
		return null;
	}

	/**
	 * Calls getReqUrl on the state object and casts the result to String. A null return is passed
	 * through as null, while a reflection failure or a failed cast is logged and gives "Unknown".
	 */
	@Override
	public String getRequestURI(Object servletRequest) {

		String str = UNKNOWN;
		try {
			if (state != null) {
				str = (String) ReflectionUtils
						.invokeMethodOnObject(this.state,
								"getReqUrl",
								new Class[0], new Object[0]);
				return str;
			} else {
				return UNKNOWN;
			}
		} catch (Exception e) {
			WMUtils.getLogger()
					.error("There was an error when trying to get webmethods requesturi value");
			return UNKNOWN;
		}

	}

	@Override
	public String getQueryString(Object servletRequest) {
		return null;
	}

	@Override
	public String getAttribute(Object servletRequest, String attributeKey) {
		return null;
	}

	@Override
	public String getContextPath(Object servletRequest) {
		return null;
	}

	@Override
	public String getRemoteUser(Object servletRequest) {
		return null;
	}

	@Override
	public String getMethod(Object servletRequest) {
		// Fixed value, whatever the request contains.
		return "POST";
	}

	/**
	 * Reads headers from the request argument, not from the state object: it fetches the header
	 * values object through getRequestHeaderAsValues, then looks up headerKey in it through
	 * WMUtils. Any failure is logged at debug level and gives null.
	 */
	@Override
	public String getHeader(Object servletRequest, String headerKey) {
		try {
			Object bizDocument = ReflectionUtils.invokeMethodOnObject(
					servletRequest, "getRequestHeaderAsValues", new Class[0],
					new Object[] {});
			return (String) WMUtils.invokeGetOnValuesEmulator(new Object[] {
					bizDocument, headerKey });

		} catch (Exception e) {
			WMUtils.getLogger().debug(e);
			return null;
		}
	}

	@Override
	public Enumeration<String> getHeaderNames(Object servletRequest) {
		// Always empty, so callers that list header names find none.
		return Collections.enumeration(Collections.<String>emptyList());
	}

	@Override
	public Object[] getCookies(Object servletRequest) {

		return new Object[0];
	}

	@Override
	public String getScheme(Object servletRequest) {
		return null;
	}

	@Override
	public int getRemotePort(Object servletRequest) {
		return 0;
	}

	@Override
	public String getRemoteAddr(Object servletRequest) {
		return null;
	}

	@Override
	public String getServletPath(Object servletRequest) {
		return null;
	}

	/**
	 * Reads the host through getLocalHost, the same method getLocalAddr uses, so both return the
	 * same value for a given state.
	 */
	@Override
	public String getServerName(Object servletRequest) {
		String str = UNKNOWN;
		try {
			if (state != null) {
				str = (String) ReflectionUtils
						.invokeMethodOnObject(this.state,
								"getLocalHost",
								new Class[0], new Object[0]);
				return str;
			} else {
				return UNKNOWN;
			}
		} catch (Exception e) {
			WMUtils.getLogger()
					.error("There was an error when trying to get webmethods port value");
			return UNKNOWN;
		}
	}

	@Override
	public String getLocalAddr(Object servletRequest) {
		String str = UNKNOWN;
		try {
			if (state != null) {
				str = (String) ReflectionUtils
						.invokeMethodOnObject(this.state,
								"getLocalHost",
								new Class[0], new Object[0]);
				return str;
			} else {
				return UNKNOWN;
			}
		} catch (Exception e) {
			WMUtils.getLogger()
					.error("There was an error when trying to get webmethods host value");
			return UNKNOWN;
		}
	}

	@Override
	public int getServerPort(Object servletRequest) {
		// If getLocalPort returns null, the unboxing throws, and the catch below turns that into
		// 0, just as it does for any other reflection failure.
		int portnumber = 0;
		try {
			if (state != null) {
				portnumber = ((Integer) ReflectionUtils
						.invokeMethodOnObject(this.state,
								"getLocalPort",
								new Class[0], new Object[0])).intValue();
				return portnumber;
			} else {
				return 0;
			}
		} catch (Exception e) {
			WMUtils.getLogger()
					.error("There was an error when trying to get webmethods port value");
			return 0;
		}
	}

	@Override
	public String getProtocol(Object servletRequest) {
		return null;
	}

	@Override
	public BufferedReader getReader(Object servletRequest) {

		return null;
	}

	@Override
	public Map<String, String> getParameterMap(Object servletRequest,
			String characterEncoding) {

		return null;
	}

	@Override
	public Map<String, String> getParameterMap(Object servletRequest) {

		return null;
	}

	@Override
	public String getCharacterEncoding(Object servletRequest) {
		return null;
	}

	@Override
	public Object getServerPortAsInteger(Object servletRequest) {
		return null;
	}

	@Override
	public String getSessionAttribute(Object servletRequest,
			String parameterName) {
		return null;
	}

	@Override
	public String getSessionValue(Object servletRequest, String parameterName) {
		return null;
	}

	@Override
	public Set<String> getKeySet() {
		// Returns the shared static set itself, not a copy, so a caller's changes show up in every
		// instance.
		return keySet;
	}

	@Override
	public Set<String> getPostKeySet() {
		return postKeySet;
	}

	@Override
	public void setFeedback(IModuleFeedbackChannel feedbackChannel) {

	}

	@Override
	public String getBRTMbtParamter(Object servletRequest) {

		return null;
	}

	@Override
	public String getExternalbtParamter(Object servletRequest) {
		return null;
	}

	@Override
	public Map<String, String> getXWTGParamMap(Object servletRequest) {
		return null;
	}

	@Override
	public Map<String, String> getHeaderParamMap(Object servletRequest) {

		return null;
	}

	@Override
	public Map<String, String> getCookieMap(Object servletRequest) {

		return null;
	}

	@Override
	public Set<String> getExtraKeySet() {
		return extraKeySet;
	}
	
	@Override
	public void setCharacterEncoding(Object servletRequest, String encodingType)
	{
		
	}
	
	/**
	 * Not part of the interface overrides; it returns null for every input.
	 */
	public Map getPostParameterMap(final Object servletRequest, final Map parameterMap, final String charEncoding)
	{
		return null;
	}
}
