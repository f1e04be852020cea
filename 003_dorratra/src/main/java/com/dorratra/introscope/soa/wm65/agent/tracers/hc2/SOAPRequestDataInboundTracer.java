package com.dorratra.introscope.soa.wm65.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.ClassGenerator;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Reads a correlation id that an upstream caller placed in an inbound SOAP request header and
 * hands it to the agent as a CorrelationId. ITracer_startTrace does nothing unless SOAP
 * correlation reading is enabled. It takes the request IData from the first parameter and fetches
 * its "soapRequestData" entry through a reflectively loaded ValuesEmulator. It then walks the
 * header entries for the first element with the expected name and namespace. Every other tracer
 * callback is empty, and exceptions are only logged at debug level.
 */
public class SOAPRequestDataInboundTracer extends ASingleInstanceTracerFactoryHC
{
	
	/**
	 * Local name of the header element that carries the id, the same element
	 * SoapRequestDataOutboundTracer writes into outgoing requests.
	 */
	private static final String WSCOR_IDSOAPHEADER = "WSCorIDSOAPHeader";
	/**
	 * Namespace the header element must carry before it counts as a correlation header; it matches
	 * the xmlns the outbound tracer writes.
	 */
	private static final String COR_HEADER_NS		= "http://www.vendor.example/apm";
	
	public SOAPRequestDataInboundTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,Object sampleTracedObject)	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement _data)	{}

	public void ITracer_finishTrace(int tracerIndex, InvocationData _data){}

	public void ITracer_startTrace(int tracerIndex, InvocationData _data)	{
		try{
			
			if(!WMUtils.correlationSOAPReadEnabled())
				return;
			
			WMUtils.getLogger().debug("SOAPRequestDataInboundTracer.ITracer_startTrace");
			Object requestMessage = _data.getInvocationParameterAsObject(0);
			Class clsWmXMLName = null;
			Class valuesEmulatorCl = null;			
			
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			
			clsWmXMLName= ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.util.Name",false, Thread.currentThread().getContextClassLoader());
			valuesEmulatorCl = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.ValuesEmulator",false, threadClassLoader);
			
			String[] clArr = new String[]{"com.wm.data.IData","java.lang.String"};
			Object[] objArr = new Object[]{
					requestMessage, 
					"soapRequestData"};
			
			// A missing "soapRequestData" entry leaves soapRequestData null, which makes
			// headerEntries null, so nothing is read.
			Object soapRequestData =  WMUtils.invokeMethodOnClass(valuesEmulatorCl, "get", clArr, objArr);
			
			if(requestMessage != null){
				
				
				if(soapRequestData != null){
					ReflectionUtils.invokeMethodOnObject(soapRequestData,"getHeaderMustUnderstandNodes",new Class[]{},new Object[]{});
				}
				
				Object headerEntries = soapRequestData == null ? null : ReflectionUtils.invokeMethodOnObject(soapRequestData, "getHeaderEntries", new Class[]{}, new Object[]{});
				
				if(headerEntries != null){
					// getHeaderEntries' result is cast to Vector and copied before iterating. A
					// result of any other type throws ClassCastException, which the catch below
					// swallows.
					List lstNodes = new ArrayList((Vector)headerEntries);
					Iterator iterator = lstNodes.iterator();
					Object headerElement;
					while(iterator.hasNext()){
						headerElement = iterator.next();
						// Each step of the lookup chain tolerates null, so entries with no
						// element, no qualified name, local name or namespace are simply skipped.
						Object qName = headerElement == null ? null : ReflectionUtils.invokeMethodOnObject(headerElement, "getQName", new Class[]{}, new Object[]{});
						Object localName = qName == null ? null : ReflectionUtils.invokeMethodOnObject(qName, "getLocalName", new Class[]{}, new Object[]{});
						Object namespace = qName == null ? null : ReflectionUtils.invokeMethodOnObject(qName, "getNamespace", new Class[]{}, new Object[]{});
						
						if(localName != null && namespace!= null && (localName.toString().equals(WSCOR_IDSOAPHEADER)&& namespace.equals(COR_HEADER_NS))){
							/*
							 * <apm:WSCorIDSOAPHeader xmlns:apm=COR_HEADER_NS CorID="1234" />
							 */
							Object node = headerElement == null ? null : ReflectionUtils.invokeMethodOnObject(headerElement, "getNode", new Class[]{}, new Object[]{});
							// The attribute name must be a webMethods Name object rather than a
							// String, so "CorID" is converted through Name.create first.
							Object nameCorID = WMUtils.invokeMethodOnClass(clsWmXMLName, "create", new Class[]{String.class}, new Object[] {"CorID"}, true, WMUtils.getAgentLogger());
							String corId = node == null ? null : (String)ReflectionUtils.invokeMethodOnObject(node, "getAttributeValue", new Class[]{clsWmXMLName,clsWmXMLName}, new Object[]{null,nameCorID});
							WMUtils.getLogger().debug("SOAPRequestDataInboundTracer.corId:"+corId);
							// A matching header without a CorID attribute yields null. No
							// CorrelationId is created, but the loop still stops.
							if(corId != null)
								new CorrelationId(corId,true);
							// Only the first matching header is used; later duplicates are ignored
							// even if the first carried no id.
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			WMUtils.getLogger().debug(e);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement _data, ITransactionElement _transactionValue) {}

	public void doOnEndTrace(int tracerIndex, IStackElement _data, ITransactionElement _transactionValue){}
}
