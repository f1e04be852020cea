/*
 * Pulls text out of XiNode objects by reflection and mines it for tracing parameters.
 * getParameters asks getDocumentString for the node's text. getDocumentString first uses
 * extractNodeKind to confirm the node kind is "document", and only then calls the node's
 * getStringValue method. Both reflected Method objects are looked up from the class of the first
 * node seen and kept in static fields, so later calls reuse them. Failures are reported to the
 * given feedback channel and become placeholder values instead of exceptions.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiNodeInformationExtractor {
	
	private static final String NOT_DEFINED = "Not defined";
	private static final String OPT_NAME = "OptName: ";
	private static final String WSAP_NAME = "WSAP Name: ";
	private static final String STRING = "/";
	private static final String HTTP = "http://";
	private static final String SEQUENCE_NUMBER = "Sequence Number: ";
	private static final String SESSION_ID = "Session ID: ";
	private static final Module sModule = new Module("XiNode Parameter Extract");
	private static final String UNDEFINIED = "undefinied";
	/**
	 * Empty parameter-type and argument arrays, used to look up and invoke the no-argument
	 * getNodeKind and getStringValue methods.
	 */
	private static final Class[] CLASSES = new Class[0];
	private static final Object[] OBJECTS = new Object[0];
	/**
	 * Fallback when the caller's regex fails to compile: group 1 takes exactly ten characters
	 * after a '>' that follows SessionId, and group 2 takes the digits after the bar. For example,
	 * <SessionId>ABCDEFGHIJ|42</SessionId> gives ABCDEFGHIJ and 42.
	 */
	private static final String PARAMETER_DEFAULT_REGEX = ".*SessionId.*>(.{10})\\|(\\d*)</.*SessionId.*";
	protected static final String DOCUMENT = new String("document");
	private static Method documentGetStringValueMethod;
	private static Method getNodeKindMethod;

	/**
	 * Extracts all Information with Classloader: no static possible
	 * 
	 * @param XiNodeData
	 *            the XiNode data
	 * @param moduleFeedback
	 *            the Module
	 * @return the extracted information as String
	 */
	public static String getDocumentString(Object XiNodeData, IModuleFeedbackChannel moduleFeedback) {
		String nodeKind = extractNodeKind(XiNodeData, moduleFeedback);
		String result = "undefined";
		String value = "";
		// Any other kind, including "Not defined" from a failed lookup, leaves the result as
		// "undefined".
		if (nodeKind.equals(DOCUMENT)) {
			if (documentGetStringValueMethod == null) {
				try {
					documentGetStringValueMethod = XiNodeData.getClass().getMethod("getStringValue", CLASSES);
					documentGetStringValueMethod.setAccessible(true);
				} catch (Exception e) {
					moduleFeedback.error(sModule, "Error getting string value vom document node");
					moduleFeedback.error(e);
				}
			}
			try {
				// If the lookup above failed, the Method is still null, so invoke throws here; the
				// error is logged and value stays empty.
				value = (String) documentGetStringValueMethod.invoke(XiNodeData, OBJECTS);
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Error converting string value from document node to string");
				moduleFeedback.error(e);
			}
			// Null or whitespace-only text is reported as "undefined" rather than returned.
			if (value != null && !value.trim().equals("")) {
				result = value;
			}
		} else {
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(sModule, "XiNode type is not DOCUMENT");
			}
		}
		return result;
	}

	/**
	 * Parameters extracted from http: I: <host>:<port>/ <WSAP-Name>/<OptName>
	 * all afterwards ignored: II: Session ID: <SessionID>|<segNo> Sequence
	 * Number: <segNo>
	 *
	 * @param XiNodeDataObject
	 *            the XiNode Data
	 * @param moduleFeedback
	 *            the Module
	 * @param webservice_check
	 *            the web Service check
	 * @param regex
	 *            the regular Expression
	 * @return Parameters
	 */
	public static HashMap<String, String> getParameters(Object XiNodeDataObject, IModuleFeedbackChannel moduleFeedback,
			String webservice_check, String regex) {
		HashMap<String, String> parameters = new HashMap<>();
		String input = getDocumentString(XiNodeDataObject, moduleFeedback);
		String session_field = "";
		String sequence_field = "";
		String WSAP_Name = "";
		String OptName = "";
		String inputString = input;
		// Only text containing webservice_check is parsed; otherwise the map comes back empty.
		if (input.contains(webservice_check)) {
			Pattern pattern = Pattern.compile(PARAMETER_DEFAULT_REGEX);
			try {
				// A caller regex that is null or fails to compile throws here, which leaves the
				// default pattern in place.
				pattern = Pattern.compile(regex);
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Regular expression for parameter extraction incorrect");
				moduleFeedback.error(e);
			}
			Matcher matcher = pattern.matcher(inputString);
			// Session fields are added only on a match; with no match the map holds just WSAPName
			// and OptName.
			if (matcher.find()) {
				session_field = "undefinied";
				try {
					// A caller regex with fewer than two groups throws here, so the field keeps
					// "undefinied".
					session_field = matcher.group(1);
				} catch (Exception e) {
					moduleFeedback.error(sModule, "Regular expression for parameter extraction incorrect: session id");
					moduleFeedback.error(e);
				}
				sequence_field = "undefinied";
				try {
					sequence_field = matcher.group(2);
				} catch (Exception e) {
					moduleFeedback
							.error(sModule, "Regular expression for parameter extraction incorrect: sequence number");
					moduleFeedback.error(e);
				}
				parameters.put("SessionID", session_field);
				parameters.put("SequenceNumber", sequence_field);
				if (moduleFeedback.isDebugEnabled()) {
					moduleFeedback.debug(SESSION_ID + session_field);
					moduleFeedback.debug(SEQUENCE_NUMBER + sequence_field);
				}
			}

			int last_http = input.lastIndexOf(HTTP);
			String substr_http = last_http >= 0 ? input.substring(last_http, input.length()) : "";
			String[] substrings = substr_http.split(STRING);
			WSAP_Name = UNDEFINIED;
			try {
				WSAP_Name = substrings[3];
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Substring extraction for parameters failed: WSAP Name");
				moduleFeedback.error(e);
			}
			OptName = UNDEFINIED;
			try {
				OptName = substrings[4];
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Substring extraction for parameters failed: OptName");
				moduleFeedback.error(e);
			}
			parameters.put("WSAPName", WSAP_Name);
			parameters.put("OptName", OptName);
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(sModule, WSAP_NAME + WSAP_Name);
				moduleFeedback.debug(sModule, OPT_NAME + OptName);
			}
		}
		return parameters;
	}

	/**
	 * Parse Node KIND form XiNode Data
	 */
	private static String extractNodeKind(Object xiNodeData, IModuleFeedbackChannel moduleFeedback) {
		Object nodeKind;
		try {
			if (getNodeKindMethod == null) {
				getNodeKindMethod = xiNodeData.getClass().getMethod("getNodeKind", CLASSES);
				getNodeKindMethod.setAccessible(true);
			}
			nodeKind = getNodeKindMethod.invoke(xiNodeData, OBJECTS);
			// A null kind and any reflection failure both map to "Not defined".
			if (nodeKind == null) {
				return NOT_DEFINED;
			} else {
				return nodeKind.toString();
			}
		} catch (Exception e) {
			moduleFeedback.error(sModule, "Error extracting Node Kind");
			moduleFeedback.error(e);
			return NOT_DEFINED;
		}
	}
}
