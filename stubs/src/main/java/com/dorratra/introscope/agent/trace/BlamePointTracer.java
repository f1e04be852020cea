/*
 * Plain stand-in of the APM agent's API (not the agent's code): the classic blame point. It writes its
 * metrics through accumulators: Average Response Time (ms), Responses Per Interval and Concurrent
 * Invocations under the component name, kept on the thread's blame stack for the call's duration. Like
 * the hc2 one (whose kind it is, for the agent that looks tracers up by type), it starts an element
 * on which the error features count the call's errors. Order: ITracer_startTrace,
 * doStartBlamePointTrace, addComponentToBlameStack; then ITracer_finishTrace, doFinishBlamePointTrace,
 * removeComponentFromBlameStack.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

import standin.ThreadState;

public class BlamePointTracer extends com.dorratra.introscope.agent.trace.hc2.BlamePointTracer {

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

    /** The component goes on the blame stack with the element its errors count on; one more invocation runs. */
    protected void doStartBlamePointTrace(int index, InvocationData data, String component) {
        addComponentToBlameStack(component, data);
        Map<IRepository, AgentMetric[]> metrics = new HashMap<IRepository, AgentMetric[]>();
        IRepository errors = getSharedRepositoryNoSharedStructure(true);
        if (shouldForceStandardBlameMetrics()) {
            metrics.put(errors, createErrorsMetric(getErrorsMetricName(component)));
        }
        WilyTransactionElement element = new WilyTransactionElement(getBlameKey(data), component, getBlameStatus(),
                true, ThreadState.get().getElements().peek(), null, null, metrics, null, null, null, errors, null,
                data.getProbeInformation(), false, false);
        data.put(elementKey(index), element);
        data.setStartCursorAt(element, index);
        ThreadState.get().getElements().push(element);
        createConcurrentInvocationDataAccumulator(component + ":Concurrent Invocations")
            .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    /** The call's time and response go under the component, one invocation less runs, the component leaves. */
    protected void doFinishBlamePointTrace(int index, InvocationData data, String component) {
        Object element = data.get(elementKey(index));
        if (element != null) {
            data.put(elementKey(index), null);
            ThreadState.get().getElements().remove(element);
        }
        long elapsed = data.getWallClockFinishTime() - data.getWallClockStartTime();
        createTimerDataAccumulator(component + ":Average Response Time (ms)")
            .IIntegerAggregatingDataAccumulator_recordDataPoint((int) elapsed);
        createPerIntervalDataAccumulator(component + ":Responses Per Interval")
            .ILongIntervalCounterDataAccumulator_addSingleIncident();
        createConcurrentInvocationDataAccumulator(component + ":Concurrent Invocations")
            .IIntegerFluctuatingCounterDataAccumulator_decrement();
        removeComponentFromBlameStack(component, data);
    }

    protected void addComponentToBlameStack(String component, InvocationData data) {
        getComponentTracer().addComponent(component);
    }

    protected void removeComponentFromBlameStack(String component, InvocationData data) {
        getComponentTracer().removeComponent(component);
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

    /** The errors of a call go through the error features; a tracer may write them here itself. */
    protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
    }

    /** Stalls are counted where a call runs past the stall threshold; the stand-in agent times none out. */
    protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name);
    }
}
