/*
 * Reads an incoming correlation ID from the SOAP headers of a server-side call and starts tracing
 * with it. At trace start, when SOAP read correlation is enabled, the tracer takes the SOAP
 * message from invocation parameter 1 and gets its header blocks by reflection. It scans the
 * blocks for the first one whose element has a CorID attribute, builds a CorrelationId from that
 * attribute's string value and removes that block from the header list. If headers exist but none
 * carries CorID, a fresh CorrelationId is made instead. The TIBCO classes are loaded by name from
 * the message's class loader, and reflection failures are logged rather than thrown to the traced
 * call.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class SOAPServerCorrelationTracer extends CorrelationTracer {

    /* Class references */
    private static final String C_expandName         = "com.tibco.xml.data.primitive.ExpandedName";
    /**
     * Class names resolved at run time through the class loader of the traced message, so these
     * classes are never linked at compile time.
     */
    private static final String C_ContextUtils       = "com.tibco.spin.utils.ContextUtils";
    private static final String C_SoapMessage        = "com.tibco.xml.soap.api.SoapMessage"; 

    /**
     * Lazily filled caches used only when the isContainer flag is false; the first load wins and
     * later calls reuse it whatever their loader is.
     */
    private static Class clazzExpandedName = null;
    private static Class clazzContextUtils = null;
    private static Class clazzSoapMessage  = null;
    
    /* static object */
    private static Object CorIDAttribute = null;

    /**
     * Arguments are passed unchanged to CorrelationTracer.
     */
    public SOAPServerCorrelationTracer(IAgent agent, AttributeListing parameters, 
                                   ProbeIdentification probe,
                                   Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
	/**
	 * Logs the SOAP message as a string at debug level, prefixed by prependMsg.
	 * @param soapMessage
	 * @param data
	 * @param prependMsg
	 */
	public void printSOAPMessage(Object soapMessage, InvocationData data,
			String prependMsg) {

		// Invocation parameter 1 must be non-null, because its class supplies the loader for the
		// lookups below.
		ClassLoader loader = null;
        Object soapMessageAsString = null;
		try {
            loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();

            // With isContainer set, the class is reloaded from this call's loader every time and
            // the static field is overwritten; otherwise it is loaded once and reused.
            if (BWObfuscationHelper.isContainer ) {
                clazzContextUtils = Class.forName(C_ContextUtils, false, loader);
            } else {
                if (clazzContextUtils == null) {
                    clazzContextUtils = Class.forName(C_ContextUtils, false, loader);
                }
            }
            
            if (BWObfuscationHelper.isContainer ) {
                clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
            } else {
                if (clazzSoapMessage == null) {
                    clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
                }
            }

			// Calls the static ContextUtils method named by the constant with the SoapMessage
			// class as its parameter type; the result is only concatenated into the log line, so a
			// null result prints as "null".
			soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(clazzContextUtils
                                           , KConstants.kM_ContextUtils_getSoapMessageAsString
                                           , new Class[] {clazzSoapMessage}
                                           , new Object[] { soapMessage });

            fLogger.debug(prependMsg + " " + soapMessageAsString);
            
		} catch (ClassNotFoundException bomb) {
			fLogger.error("printSOAPMessage :: ClassNotFoundException"
					+ TibcoBWUtils.dumpStackTrace(bomb));
		} catch (SecurityException bomb) {
			fLogger.error("printSOAPMessage :: SecurityException"
					+ TibcoBWUtils.dumpStackTrace(bomb));
		} catch (IllegalArgumentException bomb) {
			fLogger.error("printSOAPMessage :: IllegalArgumentException"
					+ TibcoBWUtils.dumpStackTrace(bomb));
		} catch (NoSuchMethodException bomb) {
			fLogger.error("printSOAPMessage :: NoSuchMethodException"
					+ TibcoBWUtils.dumpStackTrace(bomb));
		} catch (IllegalAccessException bomb) {
			fLogger.error("printSOAPMessage :: IllegalAccessException"
					+ TibcoBWUtils.dumpStackTrace(bomb));
		} catch (InvocationTargetException bomb) {
			// Only the message of the exception thrown inside the reflected method is logged, not
			// a stack trace.
			fLogger.error("printSOAPMessage :: InvocationTargetException"
					+ bomb.getCause().getMessage());
		}
	}

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        
        // Set from the logger once the class lookups have run; both dumps of the message and the
        // override message depend on it.
        boolean debug = false;
        
        // When SOAP read correlation is off, the tracer returns before touching the message or the
        // correlation state.
        if ( ! TibcoBWUtils.correlationSOAPReadEnabled() ){
            return;
        }

        Object soapMessage = null;
        List soapHeaders = null;

        try {
            String correlationIdAsString = "";

            ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();
            Class expandedNameClass;
            Object corIdAttribute;
            // In container mode the ExpandedName class is kept in a local variable only, so the
            // static cache stays untouched for that call.
            if (BWObfuscationHelper.isContainer ) {
                expandedNameClass = Class.forName(C_expandName, false, loader);
            } else {
                if (clazzExpandedName == null) {
                    clazzExpandedName = Class.forName(C_expandName, false, loader);
                }
                expandedNameClass = clazzExpandedName;
            }
            
            if (BWObfuscationHelper.isContainer ) {
                // makeName("CorID") builds the name object that serves as the key for the
                // attribute lookup on each header element; in container mode it is rebuilt on
                // every call.
                corIdAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass
                                        , KConstants.kM_ExpandedName_makeName
                                        , new Class[] { String.class }
                                        , new Object[] { "CorID" });
            } else {
                // Outside container mode the CorID name is built once and shared by all later
                // calls through the static field.
                if (CorIDAttribute == null) {
                    CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(clazzExpandedName
                                        , KConstants.kM_ExpandedName_makeName
                                        , new Class[] { String.class }
                                        , new Object[] { "CorID" } );
                }
                corIdAttribute = CorIDAttribute;
            }
            
            soapMessage = data.getInvocationParameterAsObject(1);
            // getSoapHeaderBlocks is taken from the reflection cache and called with no arguments;
            // a null result leaves soapHeaders null.
            Method M_SoapMessage = TibcoReflectionCache.getM_SoapMessage_getSoapHeaderBlocks(soapMessage);
            Object soapHeadersObj = M_SoapMessage.invoke(soapMessage, KConstants.EMPTY_OBJECT_ARRAY);
            if (soapHeadersObj != null){
                soapHeaders = (List) soapHeadersObj;
            }
            
            Object headerElement  = null;
            Object xiNode         = null;
            Object attribute      = null;
            boolean hasCorId      = false;

            debug = fLogger.isDebugEnabled(); 

            if( debug ) {
                printSOAPMessage(soapMessage, data,"SOAP Message at server side Before Processing :");
            }

            // With no header list or an empty one, neither the incoming ID nor a new CorrelationId
            // is set up for this call.
            if( soapHeaders != null && soapHeaders.size() > 0 )	{

                Iterator iterator = soapHeaders.iterator();
                while (iterator.hasNext()) {

                    headerElement = iterator.next();
                    // Each header block is turned into its element node, and that node is asked
                    // for the attribute named by the CorID key; blocks without it are skipped.
                    xiNode        = TibcoReflectionCache.getM_XinXmlElement_getElement(headerElement);
                    attribute     = TibcoReflectionCache.getM_XiNode_getAttribute(xiNode
                            ,new Class[]{expandedNameClass}
                            ,new Object[]{corIdAttribute});

                    if ( attribute == null ) {
                        continue;
                    } 

                    Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(attribute);
                    // A null string value leaves correlationIdAsString at its initial value.
                    Object correlationIdObj = M_Attribute.invoke(attribute, KConstants.EMPTY_OBJECT_ARRAY);
                    if (correlationIdObj != null){
                        correlationIdAsString = (String) correlationIdObj;
                    }

                    // The cache's correlation ID is read before and after the CorrelationId is
                    // built from the header value, so the blame stack feature gets both the old
                    // and the new value.
                    String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    
                    new CorrelationId(correlationIdAsString, true);
                    
                    String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    
                    // The blame stack feature is only told about the change when MBBS is enabled.
                    if (TibcoBWUtils.isMBBSEnabled() ) {
                        MultiBoundaryBlameStackFeature blameStackFeature = (MultiBoundaryBlameStackFeature)MultiBoundaryBlameStackFeature.instance.get();
                        blameStackFeature.updateCorrelationInfo(prevCorID, newCorID);
                    }

                    if( debug ) {
                        fLogger.debug("SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId" + newCorID);
                    }

                    hasCorId = true;
                    // Only the first header block carrying CorID is used; later blocks are not
                    // examined.
                    break;
                }
                
                // After the break, headerElement still refers to the matching block, so that block
                // is the one removed from the header list.
                if( hasCorId ) {
                    /* remove the corid information */
                    soapHeaders.remove(headerElement);
                    if( debug ) {
                        printSOAPMessage(soapMessage, data,"SOAP Message at server side After Processing : ");
                    }
                } else {
                    // Headers were present but none held CorID, so a new CorrelationId is made
                    // with no incoming value.
                    new CorrelationId();
                }
            }

        } catch (ClassNotFoundException bomb) {
            // Each reflection failure is logged and swallowed, so the traced server call continues
            // without correlation.
            fLogger.error("SOAPServerCorrelationTracer :: ClassNotFoundException"
                          + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (SecurityException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: SecurityException"
                          + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalArgumentException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: IllegalArgumentException"
                            + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (NoSuchMethodException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: NoSuchMethodException"
                            + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalAccessException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: IllegalAccessException"
                            + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (InvocationTargetException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: InvocationTargetException"
                            + bomb.getCause().getMessage());
        }	
    }

}
