/*
 * Inserts a correlation header into an outbound SOAP message before the traced client call
 * proceeds. The host's XML and SOAP classes are loaded by name from the invoked object's class
 * loader, and calls to them go through reflection. The resolved classes and two name objects are
 * kept in static fields shared by every instance. When isContainer() is true these are re-resolved
 * on every call, otherwise only while they are still null. Start builds a "WSCorIDSOAPHeader"
 * element whose "CorID" attribute holds the outgoing correlation id and adds it to the message's
 * header blocks. Finish defers to the superclass, and both are gated by one flag.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.util.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SOAPClientCorrrelationTracer extends ClientCorrelationTracer {

	/**
	 * Fully qualified names handed to Class.forName; loading them from the invocation object's
	 * loader reaches classes the agent cannot link against directly.
	 */
	private static final String C_EXPANDED_NAME = "com.tibco.xml.data.primitive.ExpandedName";

	private static final String C_XML_ELEMENT_HELPER = "com.tibco.xml.soap.helpers.XmlElementHelper";

	private static final String C_XML_CURSOR = "com.tibco.xml.data.cursor.XmlCursor";

	private static final String C_SOAP_MESSAGE = "com.tibco.xml.soap.api.SoapMessage";

	private static final String C_CONTEXT_UTILS = "com.tibco.spin.utils.ContextUtils";

	/**
	 * Shared static cache; every static field here is written only inside the class-level lock in
	 * start, apart from the context-utility class set by the debug printer.
	 */
	private static Class clazzExpandedName = null;

	private static Class getClazzExpandedName() {
		return clazzExpandedName;
	}

	private static void setClazzExpandedName(Class clazzExpandedName) {
		SOAPClientCorrrelationTracer.clazzExpandedName = clazzExpandedName;
	}

	private static Class clazzXmlElementHelper = null;

	private static Class getClazzXmlElementHelper() {
		return clazzXmlElementHelper;
	}

	private static void setClazzXmlElementHelper(Class clazzXmlElementHelper) {
		SOAPClientCorrrelationTracer.clazzXmlElementHelper = clazzXmlElementHelper;
	}

	private static Class clazzXmlCursor = null;

	private static Class getClazzXmlCursor() {
		return clazzXmlCursor;
	}

	private static void setClazzXmlCursor(Class clazzXmlCursor) {
		SOAPClientCorrrelationTracer.clazzXmlCursor = clazzXmlCursor;
	}

	private static Class clazzSoapMessage = null;

	private static Class getClazzSoapMessage() {
		return clazzSoapMessage;
	}

	private static void setClazzSoapMessage(Class clazzSoapMessage) {
		SOAPClientCorrrelationTracer.clazzSoapMessage = clazzSoapMessage;
	}

	private static Class clazzContextUtil = null;

	private static Class getClazzContextUtil() {
		return clazzContextUtil;
	}

	private static void setClazzContextUtil(Class clazzContextUtil) {
		SOAPClientCorrrelationTracer.clazzContextUtil = clazzContextUtil;
	}

	/**
	 * One-part qualified name "CorID", built by checkClasses and used as the attribute name on the
	 * header element.
	 */
	private static Object corIDAttribute = null;

	private static Object getCorIDAttribute() {
		return corIDAttribute;
	}

	private static void setCorIDAttribute(Object corIDAttribute) {
		SOAPClientCorrrelationTracer.corIDAttribute = corIDAttribute;
	}

	/**
	 * Two-part name of the header element, a fixed namespace string plus "WSCorIDSOAPHeader",
	 * built in start once the name class is loaded.
	 */
	private static Object expandedname = null;

	private static Object getExpandedname() {
		return expandedname;
	}

	private static void setExpandedname(Object expandedname) {
		SOAPClientCorrrelationTracer.expandedname = expandedname;
	}

	public SOAPClientCorrrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Debug helper: it loads the context-utility class, calls its to-string method on the message
	 * and logs the result with the comment text. Every listed reflective failure is caught and
	 * logged, so printing never disturbs the trace.
	 */
	public void printSOAPMessage(Object soapMessage, InvocationData data, Class clazzSoapMessage, String comment) {
		try {
			Object soapMessageAsString = null;
			ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
			if (BWObfuscationHelper.isContainer()) {
				setClazzContextUtil(Class.forName(C_CONTEXT_UTILS, false, loader));
			} else if (getClazzContextUtil() == null) {
				setClazzContextUtil(Class.forName(C_CONTEXT_UTILS, false, loader));
			}
			// Reads the static field directly; the branches just above guarantee it is set
			// whenever loading succeeded.
			soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(clazzContextUtil,
					KConstants.KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING, new Class[] { clazzSoapMessage },
					new Object[] { soapMessage });
			fLogger.debug(new StringBuilder("printSOAPMessage ::").append(comment).append("Outbound SoapMessage :")
					.append(soapMessageAsString).toString());
		} catch (ClassNotFoundException bomb) {
			fLogger.error(new StringBuilder("printSOAPMessage :: ClassNotFoundException")
					.append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (SecurityException bomb) {
			fLogger.error(new StringBuilder("printSOAPMessage :: SecurityException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (IllegalArgumentException bomb) {
			fLogger.error(new StringBuilder("printSOAPMessage :: IllegalArgumentException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (NoSuchMethodException bomb) {
			fLogger.error(new StringBuilder("printSOAPMessage :: NoSuchMethodException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (IllegalAccessException bomb) {
			fLogger.error(new StringBuilder("printSOAPMessage :: IllegalAccessException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (InvocationTargetException bomb) {
			// Unlike the other handlers, this one logs only the message of the wrapped exception
			// that the reflective call threw.
			fLogger.error(new StringBuilder("printSOAPMessage :: InvocationTargetException").append(bomb.getCause().getMessage()).toString());
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// When SOAP insertion is disabled, no class is loaded and the message stays untouched.
		if (!TibcoBWUtils.correlationSOAPInsertionEnabled()) {
			return;
		}
		Object soapMessage = null;
		Object msgContext = null;
		List soapHeaders = null;
		try {
			// The static class and name caches are checked and filled here, so the lock keeps
			// concurrent calls from seeing a half-filled set.
			synchronized (SOAPClientCorrrelationTracer.class) {
			// Must come first: every reflective call below needs the classes and the attribute
			// name it resolves.
			checkClasses(data);
			msgContext = data.getInvocationParameterAsObject(0);
			soapMessage = TibcoReflectionCache.getMMessageContextGetSoapMessage(msgContext);
			if (BWObfuscationHelper.isContainer()) {
				setExpandedname(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,
						KConstants.M_EXPANDEDNAME_MAKENAME, new Class[] { String.class, String.class },
						new Object[] { "http://www.tracer-vendor.example/", "WSCorIDSOAPHeader" }));
			} else if (getExpandedname() == null) {
				setExpandedname(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,
						KConstants.M_EXPANDEDNAME_MAKENAME, new Class[] { String.class, String.class },
						new Object[] { "http://www.tracer-vendor.example/", "WSCorIDSOAPHeader" }));
			}
			// The header-block list returned here is added to directly; if it is null, the element
			// is still built but never attached.
			Method mSoapMessage = TibcoReflectionCache
					.getMSoapMessageGetSoapHeaderBlocks(soapMessage);
			Object soapHeadersObj = mSoapMessage.invoke(soapMessage, KConstants.EMPTY_OBJECT_ARRAY);
			if (soapHeadersObj != null) {
				soapHeaders = (List) soapHeadersObj;
			}
			Object corIdHeaderElement = null;
			// Creates an empty element through the helper, then gets a cursor on it so the element
			// can be named and given an attribute.
			corIdHeaderElement = TibcoBWUtils
					.invokeMethodOnClass(getClazzXmlElementHelper(), KConstants.M_XMLELEMENTHELPER_CREATEXMLELEMENT);
			Object xmlcursor = TibcoReflectionCache
					.getMXinXmlElementGetXmlCursor(corIdHeaderElement);
			// Parameter types and arguments must line up one for one: the name class with the
			// element name, the String with the local name, and the cursor class with null.
			Class[] cs = { clazzExpandedName, String.class, getClazzXmlCursor() };
			Object[] os = { expandedname, "WSCorIDSOAPHeader", null };
			TibcoReflectionCache.getMXmlCursorCreateElement(xmlcursor, cs, os);
			SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
			// Marked non-blocking before the correlation id is generated on the next line,
			// matching the process tracer's order.
			cache.markNextCrossProcessCallAsNonBlocking();
			// Sets "CorID" to a CorrelationId string stripped for header use; the value comes from
			// the current thread's state at this point.
			TibcoReflectionCache.getMXmlCursorSetAttributeStringValue(xmlcursor, new Class[] { clazzExpandedName, String.class },
					new Object[] { corIDAttribute,
							new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() });
			boolean debug = fLogger.isDebugEnabled();
			// Debug prints bracket the add, so the log shows the message without and then with the
			// new header.
			if (debug) {
				printSOAPMessage(soapMessage, data, clazzSoapMessage, "Before Inserting the SOAP Header");
			}
			if (soapHeaders != null) {
				soapHeaders.add(corIdHeaderElement);
			}
			if (debug) {
				printSOAPMessage(soapMessage, data, clazzSoapMessage, "After Inserting the SOAP Header");
			}
			}
		} catch (ClassNotFoundException bomb) {
			fLogger.error(new StringBuilder("SOAPClientCorrrelationTracer :: ClassNotFoundException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (SecurityException bomb) {
			fLogger.error(new StringBuilder("SOAPClientCorrrelationTracer :: SecurityException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (IllegalArgumentException bomb) {
			fLogger.error(new StringBuilder("SOAPClientCorrrelationTracer :: IllegalArgumentException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (NoSuchMethodException bomb) {
			fLogger.error(new StringBuilder("SOAPClientCorrrelationTracer :: NoSuchMethodException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (IllegalAccessException bomb) {
			fLogger.error(new StringBuilder("SOAPClientCorrrelationTracer :: IllegalAccessException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		} catch (InvocationTargetException bomb) {
			fLogger.error(new StringBuilder("SOAPClientCorrrelationTracer :: InvocationTargetException").append(TibcoBWUtils.dumpStackTrace(bomb)).toString());
		}
	}

	/**
	 * The name class is loaded first because building the "CorID" attribute name at the end calls
	 * its make-name method.
	 */
	private void checkClasses(InvocationData data) throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
		expandedNameReflection(loader);
		elementHelperReflection(loader);
		if (BWObfuscationHelper.isContainer()) {
			setClazzXmlCursor(Class.forName(C_XML_CURSOR, false, loader));
		} else if (clazzXmlCursor == null) {
			setClazzXmlCursor(Class.forName(C_XML_CURSOR, false, loader));
		}
		if (BWObfuscationHelper.isContainer()) {
			setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
		} else if (getClazzSoapMessage() == null) {
			setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
		}
		// Uses the one-argument make-name overload, which gives an attribute name without a
		// namespace, unlike the two-argument element name.
		if (BWObfuscationHelper.isContainer()) {
			setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,
					KConstants.M_EXPANDEDNAME_MAKENAME, new Class[] { String.class },
					new Object[] { "CorID" }));
		} else if (getCorIDAttribute() == null) {
			setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,
					KConstants.M_EXPANDEDNAME_MAKENAME, new Class[] { String.class },
					new Object[] { "CorID" }));
		}
	}

	/**
	 * Loads the helper used to create the empty header element; it follows the same re-resolve or
	 * load-once rule as the other class fields.
	 */
	private void elementHelperReflection(ClassLoader loader) throws ClassNotFoundException {
		if (BWObfuscationHelper.isContainer()) {
			setClazzXmlElementHelper(Class.forName(C_XML_ELEMENT_HELPER, false, loader));
		} else if (clazzXmlElementHelper == null) {
			setClazzXmlElementHelper(Class.forName(C_XML_ELEMENT_HELPER, false, loader));
		}
	}

	private void expandedNameReflection(ClassLoader loader) throws ClassNotFoundException {
		if (BWObfuscationHelper.isContainer()) {
			setClazzExpandedName(Class.forName(C_EXPANDED_NAME, false, loader));
		} else if (getClazzExpandedName() == null) {
			setClazzExpandedName(Class.forName(C_EXPANDED_NAME, false, loader));
		}
	}

	/**
	 * Uses the same flag as start, so the superclass finish work runs only for calls whose start
	 * could insert the header.
	 */
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
		if (TibcoBWUtils.correlationSOAPInsertionEnabled()) {
			super.ITracer_finishTrace(index, data);
		}
	}

}
