/*
 * Backend tracer that keeps building transaction elements but emits no backend metrics. Both
 * metric hooks are overridden with empty bodies. constructTransactionElement builds its element
 * from a fixed set of arguments and ignores several of the values it receives.
 */
package com.dorratra.soaextension.tibcobw.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;

public class TibcoComplementaryBackendTracer extends BackendTracer
{
    public TibcoComplementaryBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Empty override: business-transaction metrics for the called backend are never created.
     */
    protected void createCalledBusinessMetrics(int tracerIndex,
                                               InvocationData invocationData,
                                               WilyTransactionElement result,
                                               IBizTrx businessTransaction)
    {
        // do not generate any back end metrics
    }

    /**
     * Empty override: the ordinary called-backend metrics are suppressed as well, so neither
     * inherited metric path produces data.
     */
    @Override
    protected void createCalledMetrics(int tracerIndex,
                                       InvocationData invocationData,
                                       WilyTransactionElement result,
                                       IBlameTransactionElement previous)
    {
        // do not generate any type of back end metrics
    }


    protected WilyTransactionElement constructTransactionElement(Object sampleTracedObject, String backendName, int blameStatus, boolean submitOnFinish, ITransactionElement predCaller, IBlameTransactionElement totalProcPredecessor, IBlameTransactionElement sysAggPredecessor, ProbeInformation probeInfo)
    {
        // Ignores the blameStatus, submitOnFinish and sysAggPredecessor arguments, using
        // getBlameStatus(), true and null instead. It passes predCaller, totalProcPredecessor and
        // probeInfo through. Collections.EMPTY_MAP is the shared immutable empty map, so any write
        // to it throws UnsupportedOperationException.
        return new WilyTransactionElement(sampleTracedObject, backendName, getBlameStatus(), true, predCaller, totalProcPredecessor,
                                          null, Collections.EMPTY_MAP, null, null, null, null, null, probeInfo, false, false);
    }
}
