/*
 * Plain stand-in of the APM agent's API (not the agent's code): reports an exception thrown by the
 * traced method as an error of the component it runs in: a snapshot (the exception's message, or
 * "<resource>::Error Occured" without one), the trace marked with it and the component's error count.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public abstract class MethodThrewErrorReportingTracer extends ASingleMetricTracerFactory {

    public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        doFinishTrace(index, data);
    }

    /** When the call threw: a snapshot, a mark on the transaction and one more error on its element. */
    public void doFinishTrace(int index, InvocationData data) {
        if (!data.hasInvocationThrownException()) {
            return;
        }
        String message = data.getInvocationThrownException().getMessage();
        if (message == null || message.isEmpty()) {
            message = formatParameterizedResource(data) + "::Error Occured";
        }
        ErrorFeature.constructAndSendErrorSnapshotToServer(data, message, getAgent());
        ErrorFeature.decorateTransactionsWithError(data, message);
        ErrorFeature.incrementSelfErrorMetric(data);
    }
}
