/*
 * Before a step is dispatched, ITracer_startTrace passes correlation data downstream. It records
 * the current TxnTraceId as CallerTxnTraceId in the cross-process cache and writes a new outgoing
 * correlation id into the request IData under the key CorID. The finish hook is empty, the
 * reentrancy level is fixed at kNone, and the factory never reports itself shut off.
 */
package com.dorratra.introscope.soa.wm.agent.tracers80;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class StepDispatcherAgentTracer80 extends ASingleInstanceTracerFactory {
	
	public StepDispatcherAgentTracer80(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
  	
 		try {
			// the request IData is param 7, or param 8 when param 7 is null
			final Object objRequestIData = data.getInvocationParameterAsObject(7) == null ? data.getInvocationParameterAsObject(8) : data.getInvocationParameterAsObject(7);
			
			final SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
			
			cache.addParamOut("CallerTxnTraceId", cache.getStringParamOut("TxnTraceId"));
			
			String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			// The put goes through WMUtils, with the IData class looked up at run time, so this
			// class names IData nowhere; if parameters 7 and 8 are both null, a null request is
			// passed.
			WMUtils.invokePutOnValuesEmulator(new Class[]{WMUtils.getIDataClass(), String.class, Object.class}, 
																				new Object[]{objRequestIData, "CorID", cacheCorrelationId });
		
		} 
 		catch (Exception e) {
			// Any exception, including a failed put, is logged at debug level and the step
			// proceeds without the CorID entry; a CallerTxnTraceId already written stays in the
			// cache.
			WMUtils.getLogger().debug(e);
		}

  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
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
