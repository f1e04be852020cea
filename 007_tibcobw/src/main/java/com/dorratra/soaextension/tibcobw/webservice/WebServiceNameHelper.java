/*
 * Reflection helpers that find the transport context held by a request executor and derive a web
 * service name from its transport URI. calculateURIWebService calls getURLWithOperation, which
 * calls analyzeTransportContext. The reflected field and methods are cached in static fields, and
 * the derived strings are cached in the InvocationData under "Tibco.Consumer.*" keys, so a
 * repeated call on the same invocation skips the reflection.
 */
package com.dorratra.soaextension.tibcobw.webservice;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebServiceNameHelper {

	private static final String UNKNOWN = "unknown";
	private static final String TIBCO_CONSUMER_SERVICE = "Tibco.Consumer.OPERATION";
	private static final String GET_SOAP_ACTION = "getSoapAction";
	private static final String TIBCO_CONSUMER_SOAPACTION = "Tibco.Consumer.SOAPACTION";
	private static final String GET_TRANSPORT_URI = "getTransportUri";
	private static final String TIBCO_CONSUMER_URL = "Tibco.Consumer.URL";
	private static final String METRICSEPERATOR = "|";
	private static Method getSOAPActionMethod;
	private static Method getTransportUriMethod;
	/**
	 * Resolved against the first executor passed in and then reused for every later executor.
	 */
	private static volatile Field transportContextField;
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final Class[] EMPTYCLASSARRAY = new Class[0];

	public static final String COR_ID = "CorID";
	public static final String CORR_ID = "CorrID";
	public static final String CORRELATION_ID = "CorrelationID";

	// replaces : and | with -
	public static String removeTrailingPipeAndChars(String formattedName) {
		formattedName = formattedName.replace(':', '-');
		formattedName = formattedName.replace('|', '-');
		formattedName = formattedName.trim();

		return formattedName;
	}

	public String calculateURIWebService(InvocationData invocationData, IModuleFeedbackChannel feedback) throws SecurityException,
			IllegalArgumentException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		// Reuses a name already cached on this InvocationData by an earlier call.
		String webService = (String) invocationData.get(TIBCO_CONSUMER_SERVICE);

		if (webService == null) {
			String transportUri = getURLWithOperation(invocationData, feedback);
			// Example: "http-//host-8080/svc" has its last "//" at index 5, so the name is
			// "host-8080/svc"; with no "//" the whole string, e.g. "unknown", is kept.
			int separatorIndex = transportUri.lastIndexOf("//");
			webService = separatorIndex < 0 ? transportUri : transportUri.substring(separatorIndex + 2);

			// Cached before removeTrailingPipe, so the stored value may still end in "|"; it is
			// trimmed again on every return.
			invocationData.put(TIBCO_CONSUMER_SERVICE, webService);
		}

		return removeTrailingPipe(webService);
	}

	public static String removeTrailingPipe(String result) {
		// Removes only one trailing separator: "a||" becomes "a|".
		if (result.endsWith(METRICSEPERATOR))
			return result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Analyze JakartaRequestExecutor/SendReceiveActivity to obtain
	 * JakartaTransportContext of JakartaTransportClient
	 * 
	 * @param requestExecutor
	 *            - the traced request executor
	 * @return - JakartaTransportContext
	 * 
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 */

	public Object analyzeTransportContext(Object requestExecutor, IModuleFeedbackChannel feedback) throws IllegalAccessException,
			SecurityException, NoSuchFieldException {

		// The field is resolved only once and cached; a later executor is read with that same
		// field.
		if (transportContextField == null) {
			Field field = ReflectionUtils.getF_RequestExecutor_JakartaTransportContext(requestExecutor, feedback);
			field.setAccessible(true);
			transportContextField = field;
		}

		// Returns whatever the field holds, which may be null; the callers treat null as unknown.
		return transportContextField.get(requestExecutor);
	}

	/*
	 * Get the transport url of the request
	 */
	private String getURLWithOperation(InvocationData data, IModuleFeedbackChannel feedback) throws SecurityException,
			IllegalAccessException, NoSuchFieldException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		String transportURI = (String) data.get(TIBCO_CONSUMER_URL);
		if (transportURI == null) {

			Object transportContextObject = analyzeTransportContext(data.getInvocationObject(), feedback);
			// "unknown" is not cached on the InvocationData, so the next call repeats the lookup.
			if (transportContextObject == null) {
				return UNKNOWN;
			}

			if (getTransportUriMethod == null) {
				getTransportUriMethod = transportContextObject.getClass().getMethod(GET_TRANSPORT_URI, EMPTYCLASSARRAY);
				getTransportUriMethod.setAccessible(true);
			}

			// The transport URI object is turned into a string with toString before the ':'
			// replacement below.
			transportURI = getTransportUriMethod.invoke(transportContextObject, EMPTYOBJECTARRAY).toString();
			// We don't need the ":" from HTTP URI
			transportURI = transportURI.replace(':', '-');
			// The cached URL is the dashed form, so later calls skip both the reflection and the
			// replacement.
			data.put(TIBCO_CONSUMER_URL, transportURI);
		}

		if (feedback.isDebugEnabled()) {
			feedback.debug("Detected URL: " + transportURI);
		}

		return removeTrailingPipe(transportURI);
	}
	
}
