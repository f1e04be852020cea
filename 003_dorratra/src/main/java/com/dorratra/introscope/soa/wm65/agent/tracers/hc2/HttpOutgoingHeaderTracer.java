/*
 * Inserts the current outgoing correlation id into a webMethods request's "headers" IData as it is
 * invoked. All work happens in ITracer_startTrace, which does nothing when HTTP correlation
 * insertion is disabled. It takes the first invocation parameter as the request IData and reaches
 * the webMethods data classes through ClassGenerator and reflection. It then reads or creates the
 * "headers" entry and puts the id under "CorID". Finish and the do* hooks are empty, and any
 * exception is only logged at debug level, so a failure here never reaches the traced call.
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
import com.dorratra.introscope.agent.util.ReflectionLookupStore;
import com.dorratra.soaextension.webmethods.ClassGenerator;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class HttpOutgoingHeaderTracer extends ASingleInstanceTracerFactoryHC
{

	public HttpOutgoingHeaderTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement _data)
	{

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData _data)
	{
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData _data)
	{
		try{
			
			// Checked first so that no class loading or reflection is done while insertion is
			// disabled.
			if(! WMUtils.correlationHTTPInsertionEnabled()){
				WMUtils.getLogger().debug("START:HttpOutgoingHeaderTracer.correlationHTTPInsertionEnabled is false.");
				return;
			}
			Object requestIData = _data.getInvocationParameterAsObject(0);
			
			Class clsIData = ClassGenerator.getInstance().getClassInstance("com.wm.data.IData", _data, getAgent());
			
			Class clsValuesEmulator = ClassGenerator.getInstance().getClassInstance("com.wm.data.ValuesEmulator", _data, getAgent());
			
			// If ValuesEmulator cannot be resolved for this invocation, the request is left
			// untouched.
			if(clsValuesEmulator != null){//CORRELATION_INSERTION
				String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				Object headers = WMUtils.invokeMethodOnClass(clsValuesEmulator, "get", new Class[]{clsIData,String.class}, new Object[]{requestIData, "headers"}, true, WMUtils.getAgentLogger());
				// A request without a "headers" entry gets a new empty IData, stored back on the
				// request under "headers". The put below then has a target the traced call will
				// see.
				if(headers == null){
					// Unlike IData and ValuesEmulator, which are resolved through the invocation
					// data, IDataFactory is loaded from the thread's context class loader.
					Class clsIDataFactory = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.IDataFactory",Thread.currentThread().getContextClassLoader());
					
					headers = ReflectionLookupStore.lookupMethodOnClass(clsIDataFactory,"create",new String[]{},true, getModuleFeedback()).invoke(clsIDataFactory);
					WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData","java.lang.String", "java.lang.Object"}, new Object[]{requestIData, "headers", headers});
				}

				WMUtils.invokeMethodOnClass(clsValuesEmulator, "put", new Class[]{clsIData,String.class, Object.class}, new Object[]{headers,"CorID",cacheCorrelationId}, true, WMUtils.getAgentLogger());
				
			}
		}
		catch (Exception e) {
			if(WMUtils.getLogger().isDebugEnabled())
				WMUtils.getLogger().debug("Error while populating outgoing headers ",e);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement _data, ITransactionElement _transactionValue)
	{

	}

	public void doOnEndTrace(int tracerIndex, IStackElement _data, ITransactionElement _transactionValue)
	{

	}

}
