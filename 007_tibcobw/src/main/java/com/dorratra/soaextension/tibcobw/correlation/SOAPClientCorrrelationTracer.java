package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SOAPClientCorrrelationTracer extends ClientCorrelationTracer {

    /**
     * These fully qualified names are resolved at run time with Class.forName through the invoked
     * object's loader, never linked at compile time.
     */
    private static final String C_ExpandedName = "com.tibco.xml.data.primitive.ExpandedName";
    private static final String C_XmlElementHelper = "com.tibco.xml.soap.helpers.XmlElementHelper";
    private static final String C_XmlCursor = "com.tibco.xml.data.cursor.XmlCursor";
    private static final String C_SoapMessage = "com.tibco.xml.soap.api.SoapMessage";
    private static final String C_ContextUtils = "com.tibco.spin.utils.ContextUtils";
    /**
     * These static caches are shared by every instance and thread. ITracer_startTrace writes them
     * inside the class-level lock, and printSOAPMessage also sets clazzContextUtil.
     */
    private static Class clazzExpandedName = null;

    private static Class clazzXmlElementHelper = null;

    private static Class clazzXmlCursor = null;

    private static Class clazzSoapMessage = null;

    private static Class clazzContextUtil = null;

    /**
     * The expanded name of the CorID attribute is made from the local name alone, using the
     * single-argument makeName.
     */
    private static Object CorIDAttribute = null;

    /**
     * The expanded name of the header element is made from a namespace and the local name
     * WSCorIDSOAPHeader, using the two-argument makeName.
     */
    private static Object expandedname = null;

    public SOAPClientCorrrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

    }

    /**
     * Logs the message as text by calling the ContextUtils method named in KConstants, with the
     * parameter type taken from the SoapMessage class the caller passes in. Each reflective
     * failure is logged and swallowed, so printing never stops header insertion.
     */
    public void printSOAPMessage(Object soapMessage, InvocationData data, Class clazzSoapMessage, String comment) {

        Object soapMessageAsString = null;
                
        try {

            // Classes are resolved from the invoked object's loader, because a Class from another
            // loader would not match the message's types in the reflective lookup.
            ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();

            // In container mode the class is resolved again on every call. Otherwise only the
            // first call loads it, and later calls reuse the static value.
            if (BWObfuscationHelper.isContainer) {   
                clazzContextUtil = Class.forName(C_ContextUtils,false, loader);
            } else {
                if (clazzContextUtil==null) {   
                    clazzContextUtil = Class.forName(C_ContextUtils, false, loader);
                }
            }

            soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(clazzContextUtil,
                    KConstants.kM_ContextUtils_getSoapMessageAsString, new Class[] { clazzSoapMessage },
                    new Object[] { soapMessage });

            fLogger.debug("printSOAPMessage ::" + comment + "Outbound SoapMessage :" + soapMessageAsString);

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

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        boolean debug = false;

        // Returns before any class loading or locking when SOAP insertion is disabled.
        if (!TibcoBWUtils.correlationSOAPInsertionEnabled()) {
            return;
        }
        Object soapMessage = null;
        Object msgContext = null;
        List soapHeaders = null;
        try {
            // The lock serialises the check-then-load of the static caches so two threads do not
            // interleave their writes. It also covers building and inserting the header, so only
            // one thread does this at a time.
            synchronized (SOAPClientCorrrelationTracer.class) {
          
            ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
            
			// The same reload-or-load-once pattern repeats for each class and for both expanded
			// names below. In container mode all of them are recomputed per call.
			if (BWObfuscationHelper.isContainer) {
                clazzExpandedName = Class.forName(C_ExpandedName, false, loader);
            } else {
                if (clazzExpandedName == null) {
                    clazzExpandedName = Class.forName(C_ExpandedName, false, loader);
                }
            }
            if (BWObfuscationHelper.isContainer) {
                clazzXmlElementHelper = Class.forName(C_XmlElementHelper, false, loader);
            } else {
                if (clazzXmlElementHelper == null) {
                    clazzXmlElementHelper = Class.forName(C_XmlElementHelper, false, loader);
                }
            }
            if (BWObfuscationHelper.isContainer) {
             clazzXmlCursor = Class.forName(C_XmlCursor, false, loader);
            } else {
                if (clazzXmlCursor == null) {
                    clazzXmlCursor = Class.forName(C_XmlCursor, false, loader);
                }
            }
            if (BWObfuscationHelper.isContainer) {
               clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
            } else {
                  if (clazzSoapMessage == null) {
                      clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
                  }
            }
            
            if (BWObfuscationHelper.isContainer) {   
                CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,
                    KConstants.kM_ExpandedName_makeName, new Class[] { String.class }, new Object[] { "CorID" });
            } else {
                if (CorIDAttribute == null) {
                  CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,
                          KConstants.kM_ExpandedName_makeName, new Class[] { String.class }, new Object[] { "CorID" });
                }
            }
            // Parameter 0 is the message context, and the SOAP message is taken from it through
            // TibcoReflectionCache.
            msgContext = data.getInvocationParameterAsObject(0);
            soapMessage = TibcoReflectionCache.getM_MessageContext_getSoapMessage(msgContext);

            if (BWObfuscationHelper.isContainer) {
            expandedname = TibcoBWUtils
                    .invokeMethodOnClass(clazzExpandedName, KConstants.kM_ExpandedName_makeName, new Class[] {
                            String.class, String.class }, new Object[] { "http://www.agent-vendor.example/", "WSCorIDSOAPHeader" });
            } else {
                if (expandedname == null) {
                expandedname = TibcoBWUtils
                        .invokeMethodOnClass(clazzExpandedName, KConstants.kM_ExpandedName_makeName, new Class[] {
                                String.class, String.class }, new Object[] { "http://www.agent-vendor.example/", "WSCorIDSOAPHeader" });
                }
            }
            Method M_SoapMessage = TibcoReflectionCache.getM_SoapMessage_getSoapHeaderBlocks(soapMessage);

            // A null header list is tolerated. The element is still built, but it is never
            // appended, so the message goes out without the header.
            Object soapHeadersObj = M_SoapMessage.invoke(soapMessage, KConstants.EMPTY_OBJECT_ARRAY);

            if (soapHeadersObj != null)
                soapHeaders = (List) soapHeadersObj;

            // Creates an empty element, then uses its cursor to give it the namespaced header name
            // with a null cursor argument. The CorID attribute is set on the same cursor below.
            Object corIdHeaderElement = TibcoBWUtils.invokeMethodOnClass(clazzXmlElementHelper,
                    KConstants.kM_XmlElementHelper_createXmlElement);
            Object xmlcursor = TibcoReflectionCache.getM_XinXmlElement_getXmlCursor(corIdHeaderElement);

            TibcoReflectionCache.getM_XmlCursor_createElement(xmlcursor, new Class[] {
                    clazzExpandedName, String.class, clazzXmlCursor }, new Object[] { expandedname, "WSCorIDSOAPHeader",
                    null });

            // make the outgoing cross process call here always non-blocking
            SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
            cache.markNextCrossProcessCallAsNonBlocking();

            // The attribute receives the outgoing correlation ID in its header-stripped form. It
            // is read from a new CorrelationId only after the next call has been marked
            // non-blocking.
            TibcoReflectionCache.getM_XmlCursor_setAttributeStringValue(xmlcursor,
                    new Class[] { clazzExpandedName, String.class }, new Object[] { CorIDAttribute,
                            new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() });
            // The debug flag is read only here. The message is dumped before and after the add, so
            // the two log lines differ only by the new header.
            debug = (boolean) fLogger.isDebugEnabled();

            if (debug) {
                printSOAPMessage(soapMessage, data, clazzSoapMessage, "Before Inserting the SOAP Header");
            }
            // This add is the only place the header element reaches the message. Everything before
            // it only prepares the element and the cached names.
            if (soapHeaders != null)
                soapHeaders.add(corIdHeaderElement);

            if (debug) {
                printSOAPMessage(soapMessage, data, clazzSoapMessage, "After Inserting the SOAP Header");
            }
            }

        } catch (ClassNotFoundException bomb) {
            // Each reflective failure is logged with its stack trace, and the traced call proceeds
            // without the header. Other runtime exceptions are not caught here.
            fLogger.error("SOAPClientCorrrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (SecurityException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalArgumentException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (NoSuchMethodException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalAccessException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (InvocationTargetException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: InvocationTargetException" + TibcoBWUtils.dumpStackTrace(bomb));
        }

    }

    /**
     * The ClientCorrelationTracer finish step runs only when SOAP insertion is enabled, matching
     * the early return in ITracer_startTrace.
     */
    public void ITracer_finishTrace(int index, InvocationData data) {

        if (TibcoBWUtils.correlationSOAPInsertionEnabled()) {
            super.ITracer_finishTrace(index, data);
        } else {
            return;
        }

    }

}
