package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.util.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Server Side soap correlation. This traces the incoming SOAP message at the
 * SOAP end-point on the server side. If the correlation ID is found in a SOAP
 * header (attribute "CorID"), this transaction is correlated with it.
 * 
 * This is to handle correlation across JVMs via SOAP calls.
 * 
 */
public class SOAPServerCorrelationTracer extends CorrelationTracer {

	/**
	 * Fully qualified class names resolved at run time through the traced argument's class loader,
	 * so this class never links to the TIBCO types directly.
	 */
	private static final String C_EXPAND_NAME = "com.tibco.xml.data.primitive.ExpandedName";
	private static final String C_CONTEXT_UTILS = "com.tibco.spin.utils.ContextUtils";
	private static final String C_SOAP_MESSAGE = "com.tibco.xml.soap.api.SoapMessage";

	private static Class getClazzExpandedName() {
		return clazzExpandedName;
	}

	private static void setClazzExpandedName(Class clazzExpandedName) {
		SOAPServerCorrelationTracer.clazzExpandedName = clazzExpandedName;
	}

	private static Class getClazzContextUtils() {
		return clazzContextUtils;
	}

	private static void setClazzContextUtils(Class clazzContextUtils) {
		SOAPServerCorrelationTracer.clazzContextUtils = clazzContextUtils;
	}

	private static Class getClazzSoapMessage() {
		return clazzSoapMessage;
	}

	private static void setClazzSoapMessage(Class clazzSoapMessage) {
		SOAPServerCorrelationTracer.clazzSoapMessage = clazzSoapMessage;
	}

	private static Object getCorIDAttribute() {
		return corIDAttribute;
	}

	private static void setCorIDAttribute(Object corIDAttribute) {
		SOAPServerCorrelationTracer.corIDAttribute = corIDAttribute;
	}

	/**
	 * Shared static state; ITracer_startTrace writes it inside its synchronized block, and
	 * printSOAPMessage is reached from within that block.
	 */
	private static Class clazzExpandedName = null;
	private static Class clazzContextUtils = null;
	private static Class clazzSoapMessage = null;
	/**
	 * ExpandedName instance for "CorID", used as the key passed to the header node's attribute
	 * lookup.
	 */
	private static Object corIDAttribute = null;

	public SOAPServerCorrelationTracer( IAgent agent,
			AttributeListing attribute_listing, ProbeIdentification probeId,
			Object sample_traced_object ) {
		super( agent, attribute_listing, probeId, sample_traced_object );
	}

	/**
	 * Renders the message to text through the static ContextUtils method named by
	 * KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING and logs it at debug level; reflection failures are
	 * logged as errors and never thrown to the caller.
	 */
	public void printSOAPMessage(Object soapMessage, InvocationData data, String prependMsg) {
		try {
			Object soapMessageAsString = null;
			// The loader comes from invocation argument 1, not from the soapMessage parameter, so
			// the two must share a class loader for the lookups below to match.
			ClassLoader loader = data.getInvocationParameterAsObject(1).getClass()
			.getClassLoader();

			// In container mode the class is resolved again on each call against the current
			// argument's loader; otherwise the first resolved class is reused for all later calls.
			if (BWObfuscationHelper.isContainer()) {
				setClazzContextUtils(Class.forName(C_CONTEXT_UTILS, false,
						loader));
			} else if (getClazzContextUtils() == null) {
				setClazzContextUtils(Class.forName(C_CONTEXT_UTILS, false,
						loader));
			}

			if (BWObfuscationHelper.isContainer()) {
				setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false,
						loader));
			} else if (getClazzSoapMessage() == null) {
				setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false,
						loader));
			}

			soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(
					clazzContextUtils,
					KConstants.KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING,
					new Class[] { clazzSoapMessage },
					new Object[] { soapMessage });
			fLogger.debug(prependMsg + " " + soapMessageAsString);

		} catch (ClassNotFoundException bomb) {
			fLogger.error("printSOAPMessage :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (SecurityException bomb) {
			fLogger.error("printSOAPMessage :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (IllegalArgumentException bomb) {
			fLogger.error("printSOAPMessage :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (NoSuchMethodException bomb) {
			fLogger.error("printSOAPMessage :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (IllegalAccessException bomb) {
			fLogger.error("printSOAPMessage :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (InvocationTargetException bomb) {
			fLogger.error("printSOAPMessage :: InvocationTargetException" + bomb.getCause().getMessage());
		}
	}
	/**
	 * on start trace, correlate a request with the correlation id found on the
	 * soap message
	 * 
	 * @param tracerIndex
	 * @param data
	 */
	@Override
	public void ITracer_startTrace( int tracerIndex, InvocationData data ) {
		
		boolean debug = false;
		
		// Returns before any reflection work when SOAP-read correlation is switched off, so no
		// CorrelationId is created at all.
		if(!TibcoBWUtils.correlationSOAPReadEnabled())
		{
			return;
		}

		Object soapMessage = null;
		List soapHeaders = null;

		try {
			// The lock serialises the updates to the static class handles and their use in the
			// header scan across concurrent requests.
			synchronized (SOAPServerCorrelationTracer.class) {

			// Must run before the header scan, which passes clazzExpandedName and corIDAttribute
			// to the attribute lookup.
			checkClasseLoading(data);

			// Get the soap message at the point of entry
			soapMessage = data.getInvocationParameterAsObject(1);

			// invoke getSoapHeaderBlocks on the soap message
			Method mSoapMessage = null;
			mSoapMessage = TibcoReflectionCache
					.getMSoapMessageGetSoapHeaderBlocks(soapMessage);

			// The cast List is the object from which the matching header is later removed, so that
			// removal acts on whatever list the message handed back.
			Object soapHeadersObj = mSoapMessage.invoke(soapMessage,
					KConstants.EMPTY_OBJECT_ARRAY);			

			if (soapHeadersObj != null)
				soapHeaders = (List) soapHeadersObj;

			// Computed once and passed down, so the before/after dumps and the override message
			// follow the same setting.
			debug = fLogger.isDebugEnabled();

			if (debug) {
				// print the SOAPMessage before processing				
				printSOAPMessage(soapMessage, data, "SOAP Message at server side Before Processing :");
			}

			// check if custom header with our correlation id exists
			if (soapHeaders != null && !soapHeaders.isEmpty() ) {
				
				// Reached only for a non-empty header list; a null or empty list skips both the
				// adoption and the fresh CorrelationId in the else branch.
				adoptCorrelationIdFromHeaders(soapHeaders, debug, soapMessage, data);
			}
			}
			
		} catch (ClassNotFoundException bomb) {
			fLogger.error("SOAPServerCorrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (SecurityException bomb) {
			fLogger.error("SOAPServerCorrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (IllegalArgumentException bomb) {
			fLogger.error("SOAPServerCorrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (NoSuchMethodException bomb) {
			fLogger.error("SOAPServerCorrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (IllegalAccessException bomb) {
			fLogger.error("SOAPServerCorrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
		} catch (InvocationTargetException bomb) {
			fLogger.error("SOAPServerCorrelationTracer :: InvocationTargetException" + bomb.getCause().getMessage());
		}
	}

	/**
	 * Resolves the ExpandedName class and builds the "CorID" name object through its static method
	 * named by M_EXPANDEDNAME_MAKENAME, storing both in the shared static fields.
	 */
	private void checkClasseLoading(InvocationData data)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		ClassLoader loader = data.getInvocationParameterAsObject( 1 )
				.getClass().getClassLoader();

		if (BWObfuscationHelper.isContainer()) {
			setClazzExpandedName(Class.forName(C_EXPAND_NAME, false, loader));
		} else if (getClazzExpandedName() == null) {
			setClazzExpandedName(Class.forName(C_EXPAND_NAME, false, loader));

		}

		if (BWObfuscationHelper.isContainer()) {

			setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(
					clazzExpandedName, KConstants.M_EXPANDEDNAME_MAKENAME,
					new Class[] { String.class }, new Object[] { "CorID" }));
		} else if (getCorIDAttribute() == null) {
			setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(
					clazzExpandedName, KConstants.M_EXPANDEDNAME_MAKENAME,
					new Class[] { String.class }, new Object[] { "CorID" }));

		}

	}

	/**
	 * The first header whose node carries the CorID attribute wins and the loop stops there. For
	 * headers [A, B] where only B has CorID="x", A yields a null attribute, B yields "x",
	 * CorrelationId("x", true) is constructed, and B is removed from the list.
	 */
	private void adoptCorrelationIdFromHeaders(List soapHeaders, boolean debug, Object soapMessage,
			InvocationData data) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Keeps its initial value when the attribute's string value comes back null.
		String correlationIdAsString = "";
		Object headerElement = null;
		Object xiNode = null;
		Object attribute = null;		
		boolean hasCorId = false;
		
		Iterator iterator = soapHeaders.iterator();

		// iterate over all headers on the SOAP message
		while (iterator.hasNext()) {

			headerElement = iterator.next();
			xiNode = TibcoReflectionCache.getMXinXmlElementGetElement( headerElement );
			attribute = TibcoReflectionCache.getMXiNodeGetAttribute( xiNode, new Class[] {clazzExpandedName},
							new Object[] { corIDAttribute });

			// This will contain the correlationID found
			if (attribute != null) {

				Method mAttribute = TibcoReflectionCache.getMAttributeGetStringValue(attribute);
				
				Object correlationIdObj = mAttribute.invoke(attribute,	KConstants.EMPTY_OBJECT_ARRAY);
				if (correlationIdObj != null) {
					correlationIdAsString = (String) correlationIdObj;
				}
				
				// The cache's correlation ID is read before and after the constructor runs, so the
				// pair handed to updateFrontEnd reflects whatever change the construction made.
				String prevCorID = getComponentTracer().getCrossProcessDataCache()
				.getCorrelationID();
				// The instance is not kept; only the act of constructing it matters here.
				new CorrelationId( correlationIdAsString, true );

				String newCorID = getComponentTracer().getCrossProcessDataCache()
				.getCorrelationID();
				
				updateFrontEnd(prevCorID, newCorID, debug);
				hasCorId = true;
				break;

			}
		}

		// remove the found header element
		if(hasCorId)
		{
			// headerElement still refers to the matching header because the loop broke right after
			// finding it.
			soapHeaders.remove(headerElement);
						
			if (debug) {
				// print the SOAPMessage after processing							
				printSOAPMessage(soapMessage, data, "SOAP Message at server side After Processing : ");
			}
		}
		else
		{
			// No header carried CorID, so a correlation without an incoming ID is started instead.
			new CorrelationId();
		}
	}

	/**
	 * Passes the old and new IDs to the MBBS front-end update only when MBBS is enabled; the debug
	 * message is logged either way.
	 */
	private void updateFrontEnd(String prevCorID, String newCorID, boolean debug) {
		if (TibcoBWUtils.isMBBSEnabled()) {				
			TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
		}
		
		if(debug)
			fLogger.debug("SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId" + newCorID);
	}
}
