/*
 * Carries the agent's correlation id through webMethods IData pipelines, with behaviour chosen by
 * the name of the probed method. For "tdeCallback" it reads CorID from the argument's CallbackData
 * and resumes correlation from it. For "queueTask", and for asynchronous calls to
 * wm.prt.dispatch:invokeSubprocessStart, it writes the current outgoing correlation id into the
 * IData. All the work happens in startTrace, and finishTrace does nothing. Any exception is logged
 * and swallowed, so the traced call proceeds.
 */
package com.dorratra.introscope.soa.wm.prt.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class IntegrationServerInvokeTracer extends ASingleInstanceTracerFactory {

	public IntegrationServerInvokeTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata) {
		// Empty function
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object objRequestIData = null;
			String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			
			
			WMUtils.getLogger().debug("IntegrationServerInvokeTracer probes method:" + probeMethodname);
			// The IData class is resolved up front because putCorId needs it to select the put
			// overload.
			Class clsIData = WMUtils.getIDataClass();
			

			// This branch is the receiving side: it reads the id and never writes one.
			if (probeMethodname.equals("tdeCallback")) {
				objRequestIData = data.getInvocationParameterAsObject(0);
				WMUtils.getLogger().debug("IntegrationServerInvokeTracer." + probeMethodname +
						": " + objRequestIData);
				// get output parameter object from IData
				Object objCallBackData = WMUtils.invokeGetOnValuesEmulator(new Object[] {objRequestIData, "CallbackData"});
				// get output parameter CorrelationId from IData
				Object objCorrelationId = WMUtils.invokeGetOnValuesEmulator(new Object[] {objCallBackData, "CorID"});
				
				// Without a CorID in the callback data, no correlation is resumed, and the trace
				// continues unlinked.
				if (objCorrelationId != null) {
					// continue the trace with the correlation id carried in the callback data
					new CorrelationId(objCorrelationId.toString(), true);
					WMUtils.getLogger().debug("IntegrationServerInvokeTracer." + probeMethodname +
							":CorID: " + objCorrelationId);
				}
				// Returning here keeps the callback branch from falling through into the write
				// below.
				return;
			} else if (probeMethodname.equals("queueTask")) {
				objRequestIData = data.getInvocationParameterAsObject(0);				
			} else {
				// wm.prt.dispatch:invokeSubprocessStart is what we want here
				// get service name from first argument
				String svc = (String) data.getInvocationParameterAsObject(0);

	            // With two or fewer arguments, objRequestIData stays null and nothing is written.
	            if (data.getInvocationParameterCount() > 2) {
	            	// async_process flag from third argument
	            	Boolean async_process = (Boolean) data.getInvocationParameterAsObject(2);

	            	// All four conditions must hold, so synchronous calls and all other service
	            	// names are skipped.
	            	if ((svc != null) && (svc.equals("wm.prt.dispatch:invokeSubprocessStart")) && (async_process != null) && (async_process.booleanValue())) {
	            		// get IData from second argument
	            		objRequestIData = data.getInvocationParameterAsObject(1);
	            	}
	            }
			}
			if (objRequestIData != null) {
				WMUtils.getLogger().debug("BEFORE IntegrationServerInvokeTracer." + probeMethodname + ": " + objRequestIData);
				// For queueTask the id goes into the nested CallbackData, which is where the
				// tdeCallback branch reads it back.
				if (probeMethodname.equals("queueTask")) {
					objRequestIData = 
						WMUtils.invokeGetOnValuesEmulator(new Object[] {objRequestIData, "CallbackData"});
					WMUtils.getLogger().debug("IntegrationServerInvokeTracer.CallbackData:" + objRequestIData);
				}
				// PUT on ValuesEmulator
				putCorId(objRequestIData, clsIData);
				WMUtils.getLogger().debug("After IntegrationServerInvokeTracer." + probeMethodname + ": " + objRequestIData);
			}
		} catch (Exception e) {
			WMUtils.getLogger().error("IntegrationServerInvokeTracer.ITracer_startTrace" + e.getMessage() );
		}
	}
	


	/**
	 * Stores the outgoing correlation id under "CorID" in the given IData.
	 */
	protected void putCorId(Object objRequestIData, Class clsIData) 
		throws NoSuchMethodException, IllegalAccessException, 
				   InvocationTargetException, ClassNotFoundException {
		// The id is taken at the moment of the write, so it reflects the transaction current on
		// this thread.
		String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		// The explicit parameter types select the put(IData, String, Object) method reflectively.
		WMUtils.invokePutOnValuesEmulator (new Class[] {clsIData, String.class, Object.class}, new Object[] {objRequestIData, "CorID", cacheCorrelationId});
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
