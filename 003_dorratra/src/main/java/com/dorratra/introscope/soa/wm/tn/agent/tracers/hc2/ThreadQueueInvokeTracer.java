/*
 * Stamps the outgoing transaction-trace correlation id onto the input of routed webMethods Trading
 * Networks invocations. When a traced call starts with "wm.tn.route" and "invokeWrapper" as its
 * first two arguments, its third argument is read reflectively as IData. The tracer then stores
 * the id under "CorID" in that argument's "serviceInput" entry. All other tracer hooks do nothing.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.ClassGenerator;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ThreadQueueInvokeTracer extends ASingleInstanceTracerFactoryHC {

	public ThreadQueueInvokeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {}

	public void ITracer_startTrace(int tracerIndex, InvocationData data){
		Object objParam0 = data.getInvocationParameterAsObject(0);
		Object objParam1 = data.getInvocationParameterAsObject(1);

		// Only the wrapper invocation of the route service is handled; for any other pair of first
		// two arguments the call passes through untouched.
		if(objParam0.equals("wm.tn.route") && objParam1.equals("invokeWrapper")){
			Object objIData = data.getInvocationParameterAsObject(2);
			try{				
				/*Resolve the IData and ValuesEmulator classes*/
				Class clsIData = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.IData", objIData.getClass().getClassLoader());
				Class clsValuesEmulator = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.ValuesEmulator", objIData.getClass().getClassLoader());
				// If that loader cannot supply ValuesEmulator, the current thread's context class
				// loader is tried instead.
				if(clsValuesEmulator == null){
					clsValuesEmulator =  ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.ValuesEmulator", Thread.currentThread().getContextClassLoader());
				}
				
				// The nested "serviceInput" document is fetched rather than the outer IData, so
				// the id lands inside the input handed to the invoked service.
				Object objServiceInput = WMUtils.invokeMethodOnClass(clsValuesEmulator, "get", new Class[] { clsIData, java.lang.String.class },
						new Object[] { objIData, "serviceInput" }, true, WMUtils.getLogger());

				String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				
				// Writes the id under key "CorID" into the serviceInput document.
				WMUtils.invokeMethodOnClass(clsValuesEmulator, "put", new Class[] { clsIData, java.lang.String.class, java.lang.Object.class },
						new Object[] { objServiceInput, "CorID", corId }, true, WMUtils.getAgentLogger());
				WMUtils.getLogger().debug("ThreadQueueInvokeTracer.ITracer_startTrace:"+corId);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement transactionElement) {}
	public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement transactionElement) {}
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {return ReentrancyLevel.kNone;}
	public boolean ITracerFactory_isShutoff() {return false;}
}
