/*
 * Marks the start of a business process in the shared BPCache. The start hook raises the
 * process-started flag and discards the cached "com_dorratra_wm_pmap" entry. The finish and
 * transaction callbacks are empty, so the flag stays set after the traced call returns.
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
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class BPStartMarkTracer extends ASingleInstanceTracerFactoryHC {

    public BPStartMarkTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObj) {
        super(agent, parameters, probe, sampleTracedObj);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * Flags the process as started and drops any cached "com_dorratra_wm_pmap" entry. A new process
     * therefore does not pick up the map left by the previous run.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
        // Nothing in this class sets the flag back to false, so repeated starts leave it true.
        BPCache.setProcessStarted(true);
        BPCache.remove("com_dorratra_wm_pmap");
        WMUtils.getLogger().debug("BpStartTimeTracer.ITracer_startTrace:Mark the BP start");
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * Nothing is undone on finish: the removed entry is not restored and the flag is not cleared.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement invocation) {
    }

    public void doOnStartTrace(int tracerIndex, IStackElement invocation, ITransactionElement txnTraceNode) {
    }

    public void doOnEndTrace(int tracerIndex, IStackElement invocation, ITransactionElement txnTraceNode) {
    }
}
