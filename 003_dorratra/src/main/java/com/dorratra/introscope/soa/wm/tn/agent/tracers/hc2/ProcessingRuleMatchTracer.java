/*
 * Captures the name of the matched processing rule when a traced call finishes and stores it with
 * WmCache.setRule. ITracer_finishTrace takes the first invocation argument and uses IDataUtil to
 * read its "rule" entry. It then calls getName on that entry by reflection and stores the result
 * as a string. The other hooks are empty, the reentrancy level is kNone, and the factory is never
 * shut off.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.introscope.soa.wm.tn.agent.util.IDataUtil;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ProcessingRuleMatchTracer extends ASingleInstanceTracerFactoryHC {
   public void ITracer_finishTrace(int tracerID, InvocationData dataObject) {
      try {
         // Index 0 is the argument read as the IData-style container that holds the "rule" entry.
         Object objIData = dataObject.getInvocationParameterAsObject(0);
         // The thread's context class loader is passed so the lookup can resolve the container's
         // classes.
         Object objRule = IDataUtil.getValueEmulator(objIData, "rule", Thread.currentThread().getContextClassLoader());
         // If the rule is missing, the reflective call is skipped. getName is invoked with no
         // parameter types and no arguments.
         Object objRuleName = objRule == null ? null : ReflectionUtils.invokeMethodOnObject(objRule, "getName", new Class[0], new Object[0]);
         if (objRuleName != null) {
            String strProcRule = objRuleName.toString();
            // The check keeps the message concatenation from running when debug logging is off.
            if (WMUtils.getLogger().isDebugEnabled()) {
               WMUtils.getLogger().debug("ProcessingRuleMatchTracer.ITracer_finishTrace() Found ProcRule:" + strProcRule);
            }

            // The rule is stored only when getName returned a non-null value, so a missing rule or
            // name leaves WmCache unset by this call.
            WmCache.setRule(strProcRule);
         }
      } catch (Exception e) {
         // Lookup or reflection failures are reported by message only and are not rethrown, so
         // setRule is not reached.
         this.getAgent().IAgent_getModuleFeedback().error(e.getMessage());
      }

   }

   /**
    * The rule is captured in the finish hook, so this start hook does nothing.
    */
   public void ITracer_startTrace(int tracerID, InvocationData dataObject) {
   }

   public ProcessingRuleMatchTracer(IAgent agent, AttributeListing params, ProbeIdentification probeIdentification, Object tracedObject) {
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
