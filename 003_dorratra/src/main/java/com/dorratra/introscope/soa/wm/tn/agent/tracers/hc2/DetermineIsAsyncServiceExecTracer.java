/*
 * Records whether a traced service call runs asynchronously, judged from the fourth invocation
 * argument. The work happens only in ITracer_startTrace, which reads that argument and passes the
 * result to WmCache.setAsyncServiceExec. The finish, start, end and aborted-end hooks do nothing,
 * and the factory reports no reentrancy level and is never shut off.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.util.properties.AttributeListing;

public class DetermineIsAsyncServiceExecTracer extends ASingleInstanceTracerFactoryHC {
   public void ITracer_finishTrace(int tracerID, InvocationData dataObject) {
   }

   public void ITracer_startTrace(int tracerID, InvocationData dataObject) {
      try {
         // Index 3 is the fourth argument. If it is null, WmCache is not called.
         Object objType = dataObject.getInvocationParameterAsObject(3);
         if (objType != null) {
            String type = objType.toString();
            if (type != null) {
               // Any value except "sync" counts as async. For example, " SYNC " is trimmed to
               // "SYNC", which matches case-insensitively and stores false, while "async" stores
               // true.
               WmCache.setAsyncServiceExec(!type.trim().equalsIgnoreCase("sync"));
            }
         }
      } catch (Exception e) {
         // Only the exception message is reported, and the exception is not rethrown.
         this.getAgent().IAgent_getModuleFeedback().error(e.getMessage());
      }

   }

   public DetermineIsAsyncServiceExecTracer(IAgent agent, AttributeListing params, ProbeIdentification probeIdentification, Object tracedObject) {
      super(agent, params, probeIdentification, tracedObject);
   }

   protected void doOnAbortedTransactionEndTrace(int tracerID, IStackElement dataObject) {
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }

   public boolean ITracerFactory_isShutoff() {
      return false;
   }

   public void doOnStartTrace(int tracerID, IStackElement dataObject, ITransactionElement transactionElement) {
   }

   public void doOnEndTrace(int tracerID, IStackElement dataObject, ITransactionElement transactionElement) {
   }
}
