/*
 * Plain stand-in of the APM agent's API (not the agent's code): reports a call that threw: an error
 * snapshot, and one more error in the metric the directive's template names.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class MethodThrewErrorReportingTracer extends ASingleMetricTracerFactory {

    public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected IDataAccumulator createDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        doFinishTrace(index, data);
    }

    public void doFinishTrace(int index, InvocationData data) {
        if (!data.hasInvocationThrownException()) {
            return;
        }
        String name = formatParameterizedName(data);
        ErrorFeature.constructAndSendErrorSnapshotToServer(data,
                name + ": " + data.getInvocationThrownException().getMessage(), getAgent());
        IDataAccumulator errors = createDataAccumulator(name);
        if (errors instanceof ILongIntervalCounterDataAccumulator) {
            ((ILongIntervalCounterDataAccumulator) errors).ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }
}
