/*
 * Marks in the shared BPCache that a business-process step run is under way. On start it stores
 * invocation parameter 0 under "exclude-service", replacing any earlier value, and raises the
 * run-step flag. The finish and transaction callbacks do nothing, so neither value is cleared
 * here.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.util.properties.AttributeListing;

public class BPRunStepMarkTracer extends ASingleInstanceTracerFactoryHC {

    public BPRunStepMarkTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObj) {
        super(agent, parameters, probe, sampleTracedObj);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
        BPCache.put("exclude-service", invocation.getInvocationParameterAsObject(0));
        // The flag is raised after the value is stored, and nothing in this class sets it back to
        // false.
        BPCache.setRunStep(true);
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement invocation) {
    }

    public void doOnStartTrace(int tracerIndex, IStackElement invocation, ITransactionElement txnTraceNode) {
    }

    public void doOnEndTrace(int tracerIndex, IStackElement invocation, ITransactionElement txnTraceNode) {
    }
}
