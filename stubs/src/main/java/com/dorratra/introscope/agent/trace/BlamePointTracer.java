/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point of the older kind, which
 * writes its metrics through accumulators: Average Response Time (ms), Responses Per Interval,
 * Concurrent Invocations and Errors Per Interval under the component name, kept on the thread's blame
 * stack for the call's duration. Order: ITracer_startTrace, doStartBlamePointTrace,
 * addComponentToBlameStack; then ITracer_finishTrace, doFinishBlamePointTrace, removeComponentFromBlameStack.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactory {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        String component = getComponentName(data);
        data.setComponentNameAt(component, index);
        doStartBlamePointTrace(index, data, component);
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        String component = data.getComponentNameAt(index);
        if (component != null) {
            doFinishBlamePointTrace(index, data, component);
        }
    }

    protected void doStartBlamePointTrace(int index, InvocationData data, String component) {
        addComponentToBlameStack(component, data);
        createConcurrentInvocationDataAccumulator(component + ":Concurrent Invocations")
            .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    protected void doFinishBlamePointTrace(int index, InvocationData data, String component) {
        long elapsed = data.getWallClockFinishTime() - data.getWallClockStartTime();
        createTimerDataAccumulator(component + ":Average Response Time (ms)")
            .IIntegerAggregatingDataAccumulator_recordDataPoint((int) elapsed);
        createPerIntervalDataAccumulator(component + ":Responses Per Interval")
            .ILongIntervalCounterDataAccumulator_addSingleIncident();
        createConcurrentInvocationDataAccumulator(component + ":Concurrent Invocations")
            .IIntegerFluctuatingCounterDataAccumulator_decrement();
        if (data.hasInvocationThrownException()) {
            createErrorsDataAccumulator(component + ":Errors Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
        removeComponentFromBlameStack(component, data);
    }

    protected void addComponentToBlameStack(String component, InvocationData data) {
        getComponentTracer().addComponent(component);
    }

    protected void removeComponentFromBlameStack(String component, InvocationData data) {
        getComponentTracer().removeComponent(component);
    }

    /** The call's name: the directive's template filled by its formatter. */
    protected String getComponentName(InvocationData data) {
        return formatParameterizedResource(data);
    }

    protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(name);
    }

    protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name);
    }

    protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
    }

    /** Stalls are counted where a call runs past the stall threshold; the stand-in agent times none out. */
    protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name);
    }
}
