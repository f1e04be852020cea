/*
 * Continues a correlation id on the server side of a SOAP call by finding a "CorID" attribute on
 * the message's header blocks. The SOAP message is invocation parameter 1, and its class loader
 * resolves the tibco classes, which are reached only by reflection. The ExpandedName class and the
 * "CorID" name object are kept in static fields except in a container, where they are rebuilt on
 * each call. The first header block that carries the attribute supplies the id and is then removed
 * from the header list. If header blocks exist but none carries the attribute, a new CorrelationId
 * is created. With debug logging on, printSOAPMessage logs the whole message before and after this
 * step.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class SOAPServerCorrelationTracer extends CorrelationTracer
{
	/**
	 * These class names are resolved with Class.forName without initialising the class, through
	 * the loader that loaded the traced message.
	 */
	private static final String C_expandName   = "com.tibco.xml.data.primitive.ExpandedName";
	private static final String C_ContextUtils = "com.tibco.spin.utils.ContextUtils";
	private static final String C_SoapMessage = "com.tibco.xml.soap.api.SoapMessage";

	// cached outside a container, reloaded on every call inside one
	private static Class clazzExpandedName = null;
	private static Class clazzContextUtils = null;
	private static Class clazzSoapMessage = null;
	/**
	 * Holds the name object for "CorID" that every header attribute lookup uses, built by the
	 * ExpandedName method that KConstants.kM_ExpandedName_makeName names.
	 */
	private static Object CorIDAttribute = null;

	public SOAPServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Renders the message as a string through the static ContextUtils method that KConstants names
	 * and logs it at debug level behind prependMsg, and each reflection failure is logged rather
	 * than thrown.
	 */
	public void printSOAPMessage(Object soapMessage, InvocationData data, String prependMsg)
	{
		try
		{
			Object sSoapMessage = null;
			// The loader comes from invocation parameter 1 and not from the soapMessage argument,
			// so callers pass the same invocation whose message they print.
			ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();
			
			// reloaded in a container, loaded once otherwise
			if (BWObfuscationHelper.isContainer)
				clazzContextUtils = Class.forName(C_ContextUtils, false, loader);
			else
				if (clazzContextUtils == null)
					clazzContextUtils = Class.forName(C_ContextUtils, false, loader);
			
			// reloaded in a container, loaded once otherwise
			if (BWObfuscationHelper.isContainer)
				clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
			else
				if (clazzSoapMessage == null)
					clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
			
			
			sSoapMessage = TibcoBWUtils.invokeMethodOnClass(clazzContextUtils, KConstants.kM_ContextUtils_getSoapMessageAsString, new Class[] {clazzSoapMessage}, new Object[] {soapMessage});
			fLogger.debug(prependMsg + " " + sSoapMessage);
		}														
		catch (ClassNotFoundException bomb)
		{	
			fLogger.error("printSOAPMessage :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (SecurityException bomb)
		{
			fLogger.error("printSOAPMessage :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (IllegalArgumentException bomb)
		{
			fLogger.error("printSOAPMessage :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (NoSuchMethodException bomb)
		{
			fLogger.error("printSOAPMessage :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (IllegalAccessException bomb) 
		{
			fLogger.error("printSOAPMessage :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (InvocationTargetException bomb) 
		{ 
			// For a failure inside the invoked method, only the cause's message is logged, not a
			// stack dump.
			fLogger.error("printSOAPMessage :: InvocationTargetException" +  bomb.getCause().getMessage());

		} 	
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		// The debug flag stays false until the headers have been read, so the early steps never
		// print the message.
		boolean debug = false;
		if (!TibcoBWUtils.correlationSOAPReadEnabled())
			return;
		Object soapMessage = null;
		List soapHeaders = null;
		// Starts as "" so that an attribute with a null value still builds a CorrelationId from an
		// empty string.
		String correlationIdAsString = "";
		try
		{
			ClassLoader loader = invocationData.getInvocationParameterAsObject(1).getClass().getClassLoader();
			
			// A local copy is used so that a container reload serves only this call and never
			// overwrites the shared static.
			Class expandedNameClass = clazzExpandedName;
			// reloaded in a container, loaded once otherwise
			if (BWObfuscationHelper.isContainer)
				expandedNameClass = Class.forName(C_expandName, false, loader);
			else
				if (clazzExpandedName == null)
					expandedNameClass = clazzExpandedName = Class.forName(C_expandName, false, loader);
			
			// The same pattern applies here, and in a container the name object is rebuilt from
			// the freshly loaded ExpandedName class on each call.
			Object corIDAttr = CorIDAttribute;
			// attribute name looked up in every SOAP header block
			if (BWObfuscationHelper.isContainer)
				corIDAttr = TibcoBWUtils.invokeMethodOnClass(	expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[] { String.class }, new Object[]{"CorID"});
			else
				if (CorIDAttribute == null)
					corIDAttr = CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(	expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[] { String.class }, new Object[]{"CorID"});

			soapMessage = invocationData.getInvocationParameterAsObject(1);

			Method M_SoapMessage = TibcoReflectionCache.getM_SoapMessage_getSoapHeaderBlocks(soapMessage);
			// The header-block getter takes no arguments, and a null result leaves soapHeaders
			// null, which skips all header handling below.
			Object soapHeadersObj = M_SoapMessage.invoke(soapMessage, KConstants.EMPTY_OBJECT_ARRAY);
			if (soapHeadersObj != null)
			{
				soapHeaders = (List) soapHeadersObj;
			}
			
			Object headerElement = null;
			Object xiNode = null;
			Object attribute = null;
			boolean hasCorId = false;
			debug = fLogger.isDebugEnabled();

			if (debug)
				printSOAPMessage(soapMessage, invocationData, "SOAP Message at server side Before Processing :");

			// With no header blocks at all, no CorrelationId is created here, unlike the case
			// where blocks exist but none carries "CorID".
			if (soapHeaders != null && soapHeaders.size() > 0)
			{
				for (Iterator iterator = soapHeaders.iterator(); iterator.hasNext();)
				{
					headerElement = iterator.next();
					// Each header block is unwrapped to its XML node, and the node is then asked
					// for the "CorID" attribute by its name object.
					xiNode = TibcoReflectionCache.getM_XinXmlElement_getElement( headerElement);
					attribute = TibcoReflectionCache.getM_XiNode_getAttribute(xiNode, new Class[] { expandedNameClass},new Object[] {corIDAttr});

					if (attribute != null)
					{
						Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(attribute);
						Object correlationIdObj = M_Attribute.invoke(attribute, KConstants.EMPTY_OBJECT_ARRAY);
						if (correlationIdObj != null)
							correlationIdAsString = (String) correlationIdObj;
						
						// As in the JMS tracer, the cache's id is read before and after building
						// the CorrelationId, and MBBS moves the front-end record from the old id
						// to the new one.
						String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
						CorrelationId oldCid = new CorrelationId(correlationIdAsString, true);
						String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
						if (TibcoBWUtils.isMBBSEnabled())
							TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
						if (debug)
							fLogger.debug("SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId" + newCorID);
						hasCorId = true;
						// The loop stops at the first match, so headerElement still points at that
						// block when it is removed below, and later blocks are not examined.
						break;
					}
				}
				if (hasCorId)
				{
					// drop the correlation header block from the message
					soapHeaders.remove(headerElement);
					if (debug)
						printSOAPMessage(soapMessage, invocationData, "SOAP Message at server side After Processing : ");
				}
				else
				{
					CorrelationId cid = new CorrelationId();
				}
			}
		}
		catch (ClassNotFoundException bomb)
		{	
			fLogger.error("SOAPServerCorrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (SecurityException bomb)
		{
			fLogger.error("SOAPServerCorrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (IllegalArgumentException bomb)
		{
			fLogger.error("SOAPServerCorrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (NoSuchMethodException bomb)
		{
			fLogger.error("SOAPServerCorrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (IllegalAccessException bomb) 
		{
			fLogger.error("SOAPServerCorrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
		}
		catch (InvocationTargetException bomb)		
		{
			fLogger.error("SOAPServerCorrelationTracer :: InvocationTargetException" + bomb.getCause().getMessage());

		}
	}

}
