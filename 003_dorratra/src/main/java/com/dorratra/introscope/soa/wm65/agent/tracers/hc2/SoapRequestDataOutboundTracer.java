/*
 * Adds a correlation header block to outgoing SOAP requests made through pub.client:soapHTTP.
 * ITracer_startTrace skips all other invocation objects and also returns when SOAP correlation
 * insertion is disabled. Otherwise it fetches the request's "soapData" message through a
 * reflectively loaded ValuesEmulator. It builds a WSCorIDSOAPHeader XML block carrying the current
 * outgoing correlation id and wraps it in a SOAPBlock. It then calls addHeader on the message. All
 * other callbacks are empty.
 */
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

public class SoapRequestDataOutboundTracer extends ASingleInstanceTracerFactoryHC {
	
	public SoapRequestDataOutboundTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement _data) {}

	public void ITracer_finishTrace(int tracerIndex, InvocationData _data) {}

	public void ITracer_startTrace(int tracerIndex, InvocationData _data) {
		try 
		{
			// The service-name filter runs before the debug log and the config check, so unrelated
			// invocations cost only a string comparison.
			if(! _data.getInvocationObject().toString().equalsIgnoreCase("pub.client:soapHTTP"))
				return;
			WMUtils.getLogger().debug("START:SoapRequestDataOutboundTracer65.ITracer_startTrace()");
			
			if(!WMUtils.correlationSOAPInsertionEnabled())
				return;
			
			Object requestMessage = _data.getInvocationParameterAsObject(0);
			
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			
			Class clsValuesEmulator = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.ValuesEmulator",false, threadClassLoader);
			
			String[] clArr = new String[]{"com.wm.data.IData","java.lang.String"};
			Object[] objArr = new Object[]{
					requestMessage, 
					"soapData"};
			
			Object soapMessage =  WMUtils.invokeMethodOnClass(clsValuesEmulator, "get", clArr, objArr);
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer65:"+soapMessage);
			String corId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			// The id is concatenated unescaped into the attribute. An id of abc gives CorID="abc",
			// while a null id gives the literal text CorID="null".
			String block = "<WSCorIDSOAPHeader xmlns=\"http://www.vendor.example/apm\" CorID=\""+corId+"\"></WSCorIDSOAPHeader>";
			Class clsSOAPBlock = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.app.b2b.server.SOAPBlock",Thread.currentThread().getContextClassLoader());
			// The SOAPBlock is built from the XML text even when soapMessage is null; in that case
			// it is simply discarded.
			Object soapBlock = clsSOAPBlock.getDeclaredConstructor(String.class).newInstance(block);
			// addHeader is looked up using the block's runtime class as the parameter type.
			if(soapMessage != null)
				ReflectionUtils.invokeMethodOnObject(soapMessage, "addHeader", new Class[]{soapBlock.getClass()}, new Object[]{soapBlock});		
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer65.objSoapMessage:"+soapMessage);
	    } catch (Exception e) {
	        WMUtils.getLogger().debug(e);
	    }
		// Reached after normal completion and after a caught exception, but not after either early
		// return.
		WMUtils.getLogger().debug("END:SoapRequestDataOutboundTracer65.ITracer_startTrace()");
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	public void doOnStartTrace(int tracerIndex, IStackElement _data, ITransactionElement _transactionValue) {}

	public void doOnEndTrace(int tracerIndex, IStackElement _data, ITransactionElement _transactionValue) {}
}
