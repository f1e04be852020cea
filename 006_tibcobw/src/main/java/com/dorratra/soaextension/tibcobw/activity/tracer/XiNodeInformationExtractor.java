package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiNodeInformationExtractor {

	// PRIVATE CONSTRUCTOR to prevent instantiation
	private XiNodeInformationExtractor() {
		
	}
	
	private static final Module sModule = new Module("XiNode Parameter Extract");
	
	private static final String NOT_DEFINED = "Not defined";
	private static final String UNDEFINIED = "undefinied";
	
	private static final String OPT_NAME = "OptName: ";
	private static final String WSAP_NAME = "WSAP Name: ";
	/**
	 * Empty parameter-type and argument arrays, so both the reflective lookups and the reflective
	 * calls target the no-argument methods.
	 */
	private static final Class[] CLASSES = {};
	private static final Object[] OBJECTS = {};
	private static final String NODE_KIND = "getNodeKind";
	

	
	/**
	 * Used only when the caller's regex fails to compile. Group 1 is the ten characters after a
	 * '>' and group 2 is the digits before the closing tag, so
	 * '<SessionId>ABCDEFGHIJ|42</SessionId>' gives 'ABCDEFGHIJ' and '42'.
	 */
	private static final String PARAMETER_DEFAULT_REGEX = ".*SessionId.*>(.{10})\\|(\\d*)</.*SessionId.*";
	private static final String SEQUENCE_NUMBER = "Sequence Number: ";
	private static final String SESSION_ID = "Session ID: ";
	private static final String HTTP = "http://";
	private static final String STRING = "/";
	private static Method getNodeKindMethod;
	
	protected static final String DOCUMENT = "document";
	
	/*
	 * Reflective access to the getStringValue method of the class specializing the XiNode interface
	 */
	private static  Method documentGetStringValueMethod;
	
	/**
	 * Returns the node's text, or "undefined" when the node is not a document, a reflective step
	 * fails, or the text is null or only whitespace.
	 */
	public static String getDocumentString(Object xiNodeData, IModuleFeedbackChannel moduleFeedback){
		String nodeKind = extractNodeKind(xiNodeData, moduleFeedback);
		String result = "undefined";
		
		String value = "";
		if (nodeKind.equals(DOCUMENT)) {
			// After a failed lookup the field stays null, so the next call tries the lookup again.
			if (documentGetStringValueMethod == null) {
				try {
					documentGetStringValueMethod = xiNodeData.getClass().getMethod("getStringValue", CLASSES);
					documentGetStringValueMethod.setAccessible(true);
				} catch (Exception e) {
					moduleFeedback.error(sModule, "Error getting string value vom document node");
					moduleFeedback.error(e);
					return result;
				}	
			}
			try {
				value = (String) documentGetStringValueMethod.invoke(xiNodeData, OBJECTS);
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Error converting string value from document node to string");
				moduleFeedback.error(e);
			}
			if (value != null) {
				if (!value.trim().equals(""))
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
	 * Returns an empty map unless the document text contains webserviceCheck. Otherwise it always
	 * adds WSAPName and OptName, and it adds SessionID and SequenceNumber only when the regex
	 * finds a match.
	 */
	public static Map<String, String> getParameters(Object xiNodeDataObject, IModuleFeedbackChannel moduleFeedback, 
			String webserviceCheck, String regex) {
		Map<String, String> parameters = new HashMap<String, String>();
		String input = getDocumentString(xiNodeDataObject, moduleFeedback);
		String string = input;
		
		/*
		 * Check if first substring exists in string
		 */
		if (string.contains(webserviceCheck)) {
			Pattern pattern = Pattern.compile(PARAMETER_DEFAULT_REGEX);
			// A regex that does not compile is logged, and the default pattern above is used
			// instead.
			try {
				pattern = Pattern.compile(regex);
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Regular expression for parameter extraction incorrect");
				moduleFeedback.error(e);
			}
			Matcher matcher = pattern.matcher(string);
			// find() succeeds on a match anywhere in the text, not only on the whole string.
			if (matcher.find()) {
				getParameters(matcher, moduleFeedback, parameters);
			}
			// no matter what the regular expression is, try to extract wsap name and optname
			int lastHttp = input.lastIndexOf(HTTP);
			String substrHttp = lastHttp >= 0 ? input.substring(lastHttp, input.length()) : "";
			String[] substrings = substrHttp.split(STRING);
			String wSAPName = UNDEFINIED;
			try {
				wSAPName = substrings[3];
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Substring extraction for parameters failed: WSAP Name");
				moduleFeedback.error(e);
			}
			String optName = UNDEFINIED;
			try {
				optName = substrings[4];
			} catch (Exception e) {
				moduleFeedback.error(sModule, "Substring extraction for parameters failed: OptName");
				moduleFeedback.error(e);
			}
			parameters.put("WSAPName", wSAPName);
			parameters.put("OptName", optName);
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(sModule, WSAP_NAME + wSAPName);
				moduleFeedback.debug(sModule, OPT_NAME + optName);			
			}
		}

		return parameters;
	}

	/**
	 * A custom regex with fewer than two groups makes group() throw. The failure is logged and
	 * that value stays "undefinied", while the other group is still taken.
	 */
	private static void getParameters(Matcher matcher,
			IModuleFeedbackChannel moduleFeedback,
			Map<String, String> parameters) {
		String sessionId = UNDEFINIED;
		try {
			sessionId = matcher.group(1);
		} catch (Exception e) {
			moduleFeedback.error(sModule, "Regular expression for parameter extraction incorrect: session id");
			moduleFeedback.error(e);
		}
		String sequenceNumber = UNDEFINIED;
		try {
			sequenceNumber = matcher.group(2);
		} catch (Exception e) {
			moduleFeedback.error(sModule, "Regular expression for parameter extraction incorrect: sequence number");
			moduleFeedback.error(e);
		}
		parameters.put("SessionID", sessionId);
		parameters.put("SequenceNumber", sequenceNumber);
		if (moduleFeedback.isDebugEnabled()) {
			moduleFeedback.debug(SESSION_ID + sessionId);
			moduleFeedback.debug(SEQUENCE_NUMBER + sequenceNumber);
		}
	}
	

	
	/**
	 * Returns the toString of the node's getNodeKind result, or "Not defined" when that result is
	 * null or reflection fails; getDocumentString compares the result against "document".
	 */
	private static String extractNodeKind(Object xiNodeData, IModuleFeedbackChannel moduleFeedback) {		
		try {
			if (getNodeKindMethod == null) {
				getNodeKindMethod = xiNodeData.getClass().getMethod(NODE_KIND, CLASSES);
				getNodeKindMethod.setAccessible(true);	
			}
			Object nodeKind = getNodeKindMethod.invoke(xiNodeData, OBJECTS);
			if (nodeKind == null)
				return NOT_DEFINED;
			return nodeKind.toString();
		} catch (Exception e) {
			moduleFeedback.error(sModule, "Error extracting Node Kind");
			moduleFeedback.error(e);
		}
		return NOT_DEFINED;
	}
}
