/*
 * Adds the current outgoing correlation ID as a SOAP header to calls of pub.client:soapHTTP, when
 * SOAP correlation insertion is enabled. The request's "soapData" message is fetched by
 * reflection, an XML header block is built and wrapped in a SOAPBlock, and that block is passed to
 * the message's addHeader. SOAPRequestDataInboundTracer reads the same element on the receiving
 * side. Exceptions are logged at debug level.
 */
package com.dorratra.introscope.soa.wm65.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class SoapRequestDataOutboundTracer extends ASingleInstanceTracerFactory{

	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String kCOR_HEADER_NS = "http://apm.example";
	
	public SoapRequestDataOutboundTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		try
		{
			// The invocation object's string form serves as the service name and is compared
			// without regard to case.
			String objHttp = data.getInvocationObject().toString();
			// This check runs before the configuration check, so other services return with no
			// logging.
			if(!objHttp.equalsIgnoreCase("pub.client:soapHTTP"))
				return;
			
			WMUtils.getLogger().debug("START:SoapRequestDataOutboundTracer65.ITracer_startTrace()");
			
			boolean isCorrelationSOAPInsertionEnabled = WMUtils.correlationSOAPInsertionEnabled();
			if(!isCorrelationSOAPInsertionEnabled)
				return;

			Object objRequestMessage = data.getInvocationParameterAsObject(0);

			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			Class clsIData = Class.forName(KConstants.kIDATA, false, threadClassLoader);
			Class clsValuesEmulator = Class.forName(KConstants.kVALUESEMULATOR, false, threadClassLoader);
			
			Class clArr[] = {clsIData,String.class};
			Object objArr[] = {objRequestMessage,"soapData"};
			// Null when the request has no soapData; addHeader below then throws, and the catch
			// logs it.
			Object objSoapMessage = WMUtils.invokeMethodOnClass(clsValuesEmulator, "get", clArr, objArr);
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer65:"+objSoapMessage);
			
			String corId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			// For correlation ID "abc" the block reads <WSCorIDSOAPHeader xmlns="kCOR_HEADER_NS"
			// CorID="abc"></WSCorIDSOAPHeader>, with the namespace constant's value in place of
			// kCOR_HEADER_NS.
			String block = "<" + kCOR_HEADER_NAME + " xmlns=\""+kCOR_HEADER_NS+"\" " +
					"CorID" + "=\"" + corId + "\"></" + kCOR_HEADER_NAME + ">";
			
			Class clsSOAPBlock = Class.forName("com.wm.app.b2b.server.SOAPBlock", false, Thread.currentThread().getContextClassLoader());
			// Built through the SOAPBlock constructor that takes the XML string.
			Object objSoapBlock = clsSOAPBlock.getDeclaredConstructor(String.class).newInstance(block);

			// addHeader is looked up by the block's exact runtime class.
			objSoapMessage.getClass().getMethod("addHeader", objSoapBlock.getClass()).invoke(objSoapMessage, objSoapBlock);
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer65.objSoapMessage:"+objSoapMessage);
			
		}
		catch(Exception e)
		{
			WMUtils.getLogger().debug(e);
		}

		// Logged after success or a caught exception, but not after either early return.
		WMUtils.getLogger().debug("END:SoapRequestDataOutboundTracer65.ITracer_startTrace()");
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
