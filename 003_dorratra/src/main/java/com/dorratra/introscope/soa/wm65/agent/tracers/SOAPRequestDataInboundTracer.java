/*
 * Reads a correlation ID from an incoming SOAP request header, when SOAP correlation reading is
 * enabled. The request's "soapRequestData" value is taken from the first parameter's IData, and
 * its header entries are scanned by reflection. The first entry whose QName matches the header
 * name and namespace constants has its CorID attribute read, and a non-null ID is passed to a new
 * CorrelationId. Any exception is logged at debug level and the call continues.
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

import java.lang.reflect.Method;
import java.util.Vector;

public class SOAPRequestDataInboundTracer extends ASingleInstanceTracerFactory {

	/**
	 * These match the header element that SoapRequestDataOutboundTracer writes.
	 */
	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String kCOR_HEADER_NS = "http://apm.example";

	public SOAPRequestDataInboundTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try
		{
			boolean isCorrelationReadEnabled = WMUtils.correlationSOAPReadEnabled();
			if(!isCorrelationReadEnabled)
				return;
			
			WMUtils.getLogger().debug("SOAPRequestDataInboundTracer.ITracer_startTrace");
			
			Object objRequestMessage = data.getInvocationParameterAsObject(0);

			
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			Class idataClazz = Class.forName(KConstants.kIDATA, false, threadClassLoader);
			// Loaded from the thread's context loader, like IData and ValuesEmulator.
			Class clsWmXMLName = Class.forName("com.wm.util.Name", false, Thread.currentThread().getContextClassLoader());
			
			Class valuesEmulatorCl = Class.forName(KConstants.kVALUESEMULATOR, false, threadClassLoader);
			Class clArr[] = {idataClazz,String.class};
			Object objArr[] = {objRequestMessage,"soapRequestData"};
			Object objSoapRequestData = WMUtils.invokeMethodOnClass(valuesEmulatorCl, "get", clArr, objArr);
			
			// A null value means the request carries no SOAP data, so nothing is read.
			if(objSoapRequestData != null) {
				
				objSoapRequestData.getClass().getMethod("getHeaderMustUnderstandNodes").invoke(objSoapRequestData);
				Object objHeaderEntries = objSoapRequestData.getClass().getMethod("getHeaderEntries").invoke(objSoapRequestData);
				
				if(objHeaderEntries != null) {
					// The entries are cast to Vector; any other type throws ClassCastException,
					// which is logged below.
					Vector lstNodes = (Vector)objHeaderEntries;
					for (Object objHeaderElement : lstNodes) {
						Object objQName = objHeaderElement.getClass().getMethod("getQName").invoke(objHeaderElement);
						Object objLocalName = objQName.getClass().getMethod("getLocalName").invoke(objQName);
						Object objNamespace = objQName.getClass().getMethod("getNamespace").invoke(objQName);
	
						// Both parts must be non-null; the local name is compared by its string
						// form.
						if (null != objLocalName && null != objNamespace && objLocalName.toString().equals(kCOR_HEADER_NAME)
								&& objNamespace.equals(kCOR_HEADER_NS)) {
	
							Object objNode = objHeaderElement.getClass().getMethod("getNode").invoke(objHeaderElement);
							Method mthCreateName = clsWmXMLName.getMethod("create", String.class);
	
							// The attribute is looked up with a null namespace name and the local
							// name "CorID".
							Object objNameCorID = mthCreateName.invoke(null, "CorID");
							Method method = objNode.getClass().getMethod("getAttributeValue", clsWmXMLName, clsWmXMLName);
							String corId = (String) method.invoke(objNode, new Object[]{null, objNameCorID});
							WMUtils.getLogger().debug("SOAPRequestDataInboundTracer.corId:" + corId);
							if (null != corId) {
								// Only non-null IDs are used; the created instance is not kept, so
								// any effect comes from its constructor.
								new CorrelationId(corId, true);
							}
							// Only the first matching header is used
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged at debug level rather than printed.
			WMUtils.getLogger().debug(e);
			
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
