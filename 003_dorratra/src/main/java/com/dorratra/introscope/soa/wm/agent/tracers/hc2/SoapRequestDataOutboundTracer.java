/*
 * Adds a correlation id header to outbound SOAP messages. ITracer_startTrace runs first: it reads
 * an "outbound" marker from the first argument's values, and if the marker is "Y" it moves it into
 * the shared InvocationData. ITracer_finishTrace runs later on that same InvocationData. If the
 * marker is there and SOAP correlation insertion is enabled, it takes the returned SOAP message
 * and adds a header element with a fixed name and namespace, plus a CorID attribute holding the
 * current outgoing correlation id. All webMethods and SAAJ calls go through reflection.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**************************************************************************************************
 * Tracer that inserts the correlation id as a SOAP header into outbound requests
 * 
 **************************************************************************************************/
public class SoapRequestDataOutboundTracer extends ASingleInstanceTracerFactoryHC {
	
	/**
	 * indicates we are in an outbound call from WMS Server
	 */
	public static final String OUTBOUND = "outbound";
	/**
	 * Header local name; it is also reused as the namespace prefix in the addNamespaceDeclaration
	 * call.
	 */
	private static final String COR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String COR_HEADER_NS   = "http://www.ca.com/apm";
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	
	public SoapRequestDataOutboundTracer(IAgent caller, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object objectTracedWhenInstrumenting) {
		super(caller, parameters, probeIdentification, objectTracedWhenInstrumenting);	
		
	}
	
	
	/**
	 * Nothing to undo on an aborted transaction, because no state is kept outside the
	 * InvocationData.
	 */
	@Override
	protected void doOnAbortedTransactionEndTrace(int probeIndex, IStackElement stackElement) {
		//NOOP
	}

    /**************************************************************************
     * Handler for "After Trace" events from the agent.
     * 
     * Called when the currently running trace invocation has completed without
     * throwing an exception
     * 
     * @param probeIndex
     *            The index used to reference an instance of this tracer.
     * @param invocationData
     *            Represents a dynamic invocation.
     *************************************************************************/
    public void ITracer_finishTrace(int probeIndex, InvocationData invocationData) {
    	
    	
    	try {
			WMUtils.getLogger().debug("START:SoapRequestDataOutboundTracer.ITracer_finishTrace()");
			Object objValue = invocationData.get(OUTBOUND);
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer.ITracer_finishTrace() objValue" + objValue);
			// Goes on only when ITracer_startTrace stored "Y" for this invocation. A missing
			// marker or any other text returns before the message is touched.
			if (objValue == null || !objValue.toString().equals("Y")){
				WMUtils.getLogger().debug(" Return without update in SoapRequestDataOutboundTracer.ITracer_finishTrace()");
				return;
			}			
			
			// A configuration switch can turn off header insertion even for outbound calls.
			if (!WMUtils.correlationSOAPInsertionEnabled())
				return;
			
			
			Object soapMessage = invocationData.getInvocationReturnValueAsObject();
			
			Object soapHeader = null;
			// A null return value leaves soapHeader null. Every step that needs the header or its
			// element then skips, but the Name objects and the correlation id are still built.
			if (soapMessage != null) {
				soapHeader = ReflectionUtils.invokeMethodOnObject(soapMessage, "getSOAPHeader",  KConstants.EMPTY_CLASS_ARRAY, KConstants.EMPTY_OBJECT_ARRAY);
			}
			
			// The Name class is loaded through the thread context class loader and called with the
			// header name, an empty string and the namespace.
			Object  name = ReflectionUtils.invokeMethodOnClass(Thread.currentThread().getContextClassLoader(), "com.wm.app.b2b.server.saaj.Name", "create", new String [] {"java.lang.String", "java.lang.String", "java.lang.String"},
					new Object[] {COR_HEADER_NAME, "", COR_HEADER_NS}, true, getAgent().IAgent_getModuleFeedback());
			Object soapHeaderElement = null;
			if (soapHeader != null) {
				soapHeaderElement = ReflectionUtils.invokeMethodOnObject(soapHeader, "addHeaderElement", new String [] {"javax.xml.soap.Name"}, new Object [] {name}, true, getAgent().IAgent_getModuleFeedback());
				
			}
			if (soapHeaderElement != null) {
				// Declares the namespace on the new element, using the header name as the prefix.
				ReflectionUtils.invokeMethodOnObject(soapHeaderElement, "addNamespaceDeclaration", new Class [] {String.class, String.class}, new Object [] {COR_HEADER_NAME, COR_HEADER_NS});
			}
			
			// Builds the Name used as the attribute key "CorID" on the header element.
			Object corId = ReflectionUtils.invokeMethodOnClass(Thread.currentThread().getContextClassLoader(),"com.wm.app.b2b.server.saaj.Name", "create", new String [] {"java.lang.String"},
					new Object [] {"CorID"}, true, getAgent().IAgent_getModuleFeedback());
		
			// Uses the current outgoing correlation id in the form stripped for headers.
			String curCorID = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			WMUtils.getLogger().debug(this.getClass().getName() + " corID:" + curCorID);
			
			if (soapHeaderElement != null) {
				ReflectionUtils.invokeMethodOnObject(soapHeaderElement, "addAttribute", new String [] {"javax.xml.soap.Name", "java.lang.String"},
						new Object [] {corId, curCorID}, true, getAgent().IAgent_getModuleFeedback());
			}

			// The return value is read again here only for debug logging.
			Object objRtrnValue = invocationData.getInvocationReturnValueAsObject();
			WMUtils.getLogger().debug("objRtrnValue:" + objRtrnValue);
			WMUtils.getLogger().debug("END:SoapRequestDataOutboundTracer.ITracer_finishTrace()");

		} catch (Exception e) {
			// Any reflection or agent failure is logged and does not leave this handler.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
    }

	// Removes the outbound marker from the request IData
	public void ITracer_startTrace(int probeIndex, InvocationData invocationData) {

		try {
			// The first argument is taken as the request values that may carry the outbound
			// marker.
			Object idata = invocationData.getInvocationParameterAsObject(0);
			Object objValue = WMUtils.invokeGetOnValuesEmulator(new Object[] { idata, OUTBOUND });
            WMUtils.getLogger().debug("SoapRequestDataOutboundTracer.ITracer_finishTrace() objValue" + objValue);
			// Moves the marker into InvocationData so finishTrace can see it, and removes it from
			// the request values.
			if (objValue != null && objValue.toString().equals("Y")) {
				invocationData.put(OUTBOUND, "Y");
				WMUtils.invokeRemoveOnValuesEmulator(new Object[] { idata, OUTBOUND });
			}

			
		} catch (Exception e) {
			// The failure is printed to standard error. If it happens before the put, finishTrace
			// finds no marker and returns early.
			e.printStackTrace();
		}

	}




    /**
     * Empty, because all work happens in the ITracer_ handlers.
     */
    public void doOnEndTrace(int probeIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
    }

    public void doOnStartTrace(int probeIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * Never reports the tracer as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
