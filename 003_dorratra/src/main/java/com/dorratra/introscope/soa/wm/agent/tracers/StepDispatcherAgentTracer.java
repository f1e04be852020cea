/*
 * At the start of the traced dispatch call, copies the cross-process cache's TxnTraceId into a
 * CallerTxnTraceId entry. It then writes the outgoing correlation id into the request IData under
 * CorID. The IData is the sixth argument and is updated through WMUtils' values-emulator put. Any
 * failure is logged at debug level only, and finishTrace does nothing.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class StepDispatcherAgentTracer extends ASingleInstanceTracerFactory {
  public StepDispatcherAgentTracer(IAgent agent,
          AttributeListing parameters,
          ProbeIdentification probe,
          Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public void ITracer_finishTrace(int i, InvocationData invocationData) {
  }

  public void ITracer_startTrace(int i, InvocationData invocationData) {
    try {
      // Index 5 is the sixth argument, the IData that receives the CorID.
      Object objRequestIData = invocationData.getInvocationParameterAsObject(5);
      
      SharedCrossProcessData cache = this.getComponentTracer().getCrossProcessDataCache();
      cache.addParamOut("CallerTxnTraceId", cache.getStringParamOut("TxnTraceId"));
      String key = "CorID";
      // Uses the same outgoing-id getter as WmServerSessionInvokeServiceTracer, not the getCurrent
      // variant.
      String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
      // Parameter types are passed alongside the values to match a put(IData, String, Object)
      // signature.
      WMUtils.invokePutOnValuesEmulator(new Class[]{
              WMUtils.getIDataClass(),
              String.class,
              Object.class},
              new Object[]{
              objRequestIData,
              key,
              cacheCorrelationId
          }
      );
    } catch (Exception e) {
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
