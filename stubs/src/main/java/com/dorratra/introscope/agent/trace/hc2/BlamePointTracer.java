/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point. It names the call with
 * the directive's template, starts a transaction element for it (constructTransactionElement, whose
 * repositories report Average Response Time (ms), Responses Per Interval, Concurrent Invocations,
 * Errors Per Interval and Stall Count under the name), keeps the name on the thread's blame stack for
 * the call's duration, and at the end updates the start element's repositories.
 * Order: ITracer_startTrace, doStartBlamePointTrace, getElementOnStartTrace, constructTransactionElement,
 * doOnStartTrace; then ITracer_finishTrace, doOnEndTrace, updateCustomMetricsIfAny.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

import standin.ThreadState;

public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

    /** Blame status of the elements of a blame point, a front end and a back end. */
    public static final int kBlamePointStatus = 1;
    public static final int kFrontendStatus = 2;
    public static final int kBackendStatus = 3;

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        data.setComponentNameAt(getComponentName(data), index);
        doStartBlamePointTrace(index, data);
    }

    /** Starts the element of the call and puts its name on the blame stack. */
    protected void doStartBlamePointTrace(int index, InvocationData data) {
        ITransactionElement start = getElementOnStartTrace(getBlameKey(data), index, data, data.getCursor());
        ThreadState.get().push(data.getComponentNameAt(index));
        data.setStartCursorAt(start, index);
        doOnStartTrace(index, data, start);
    }

    public ITransactionElement getElementOnStartTrace(Object key, int index, IStackElement data,
            ITransactionElement cursor) {
        InvocationData invocation = (InvocationData) data;
        IBlameTransactionElement previous = cursor instanceof IBlameTransactionElement
                ? (IBlameTransactionElement) cursor : null;
        return constructTransactionElement(key, invocation.getComponentNameAt(index), getBlameStatus(), true, cursor,
                previous, null, invocation.getProbeInformation());
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        ITransactionElement started = data.getStartCursorAt(index);
        if (!(started instanceof WilyTransactionElement)) {
            return;
        }
        WilyTransactionElement start = (WilyTransactionElement) started;
        ThreadState.get().remove(data.getComponentNameAt(index));
        ThreadState.get().setCursor(start.getParent());
        WilyTransactionElement end = new WilyTransactionElement(start.getKey(), start.getComponentName(),
                getBlameStatus(), false, start.getParent(), start, start, null, null, null, null, null, null,
                data.getProbeInformation(), start.isFrontend(), false);
        doOnEndTrace(index, data, end);
    }

    /** The call started: one more concurrent invocation. */
    public void doOnStartTrace(int index, IStackElement data, ITransactionElement element) {
        IRepository concurrent = ((WilyTransactionElement) element).getConcurrentInvocations();
        if (concurrent != null) {
            InvocationData invocation = (InvocationData) data;
            concurrent.update(getIncreaser(), 0, invocation.getWallClockStartTime(), invocation.hashCode());
        }
    }

    /** The call ended: its time, one response, one concurrent invocation less, an error if it threw. */
    public void doOnEndTrace(int index, IStackElement data, ITransactionElement element) {
        InvocationData invocation = (InvocationData) data;
        WilyTransactionElement start = (WilyTransactionElement) ((IBlameTransactionElement) element)
                .getStartTraceBlamePoint();
        long startTime = invocation.getWallClockStartTime();
        long endTime = invocation.getWallClockFinishTime();
        update(start.getTimerRepository(), getUpdater(), endTime - startTime, startTime, endTime);
        update(start.getPerIntervalRepository(), getIncreaser(), 0, startTime, endTime);
        update(start.getConcurrentInvocations(), getDecreaser(), 0, endTime, invocation.hashCode());
        if (invocation.hasInvocationThrownException()) {
            update(start.getErrorsRepository(), getIncreaser(), 0, startTime, endTime);
        }
        updateCustomMetricsIfAny(start, invocation);
    }

    private static void update(IRepository repository, IRepository.Updater updater, long value, long start, long key) {
        if (repository != null) {
            repository.update(updater, value, start, key);
        }
    }

    /** Hook: more metrics of the call, updated at its end. */
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) {
    }

    /** The element of the call with the five standard metrics under its name. */
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
            boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation info) {
        Map<IRepository, AgentMetric[]> metrics = new HashMap<IRepository, AgentMetric[]>();
        IRepository concurrent = getSharedRepositoryNoSharedStructure(false);
        IRepository existing = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
                createConcurrentInvocationMetric(getConcurrentInvocationMetricName(componentName))), concurrent);
        if (existing != null) {
            concurrent = existing;
        }
        IRepository timer = getAverageMetricRepository();
        metrics.put(timer, createTimerMetric(getTimerMetricName(componentName)));
        IRepository perInterval = getCountQueuedRepository(true);
        metrics.put(perInterval, createPerIntervalMetric(getPerIntervalMetricName(componentName)));
        IRepository errors = getCountQueuedRepository(true);
        metrics.put(errors, createErrorsMetric(getErrorsMetricName(componentName)));
        IRepository stalls = getSharedRepositoryNoSharedStructure(false);
        metrics.put(stalls, createStallsMetric(getStallsMetricName(componentName)));
        return new WilyTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start,
                metrics, timer, perInterval, concurrent, errors, stalls, info, blameStatus == kFrontendStatus,
                blameStatus == kBackendStatus);
    }

    /** The call's name: the directive's template filled by its formatter (cached by blame key, if it caches). */
    protected String getComponentName(InvocationData data) {
        return formatBlamePointName(data);
    }

    protected Object getBlameKey(InvocationData data) {
        return getComponentName(data);
    }

    protected ABlameComponent getBlameComponent(int index, InvocationData data) {
        return ABlameComponent.getInstance(getBlameKey(data));
    }

    protected int getBlameStatus() {
        return kBlamePointStatus;
    }

    /** The bit of the transaction-trace filters this tracer's calls enable; none by default. */
    protected long getFilterEnablerBit() {
        return 0L;
    }

    /** Whether stalls and errors are reported even where a tracer hides its standard metrics. */
    protected boolean shouldForceStandardBlameMetrics() {
        return Boolean.parseBoolean(getParameter("forceStandardBlameMetrics"));
    }

    /** The stand-in agent keeps no component ids to hand back. */
    protected void consumeComponentId(InvocationData data) {
    }

    protected String getTimerMetricName(String name) {
        return name + ":Average Response Time (ms)";
    }

    protected String getPerIntervalMetricName(String name) {
        return name + ":Responses Per Interval";
    }

    protected String getConcurrentInvocationMetricName(String name) {
        return name + ":Concurrent Invocations";
    }

    protected String getErrorsMetricName(String name) {
        return name + ":Errors Per Interval";
    }

    protected String getStallsMetricName(String name) {
        return name + ":Stall Count";
    }

    private AgentMetric[] metric(String name, int type) {
        return new AgentMetric[] {getDataAccumulatorFactory().safeGetMetricOfType(name, type, "Invalid Names:" + name)};
    }

    protected AgentMetric[] createTimerMetric(String name) {
        return metric(name, DataAccumulatorFactory.kIntegerDurationType);
    }

    protected AgentMetric[] createPerIntervalMetric(String name) {
        return metric(name, DataAccumulatorFactory.kLongIntervalCounterType);
    }

    protected AgentMetric[] createConcurrentInvocationMetric(String name) {
        return metric(name, DataAccumulatorFactory.kIntegerFluctuatingType);
    }

    protected AgentMetric[] createErrorsMetric(String name) {
        return metric(name, DataAccumulatorFactory.kLongIntervalCounterType);
    }

    protected AgentMetric[] createStallsMetric(String name) {
        return metric(name, DataAccumulatorFactory.kIntegerFluctuatingType);
    }

    /** Metrics a tracer adds besides the standard ones, of the same kinds. */
    protected AgentMetric[] createAdditionalTimerMetric(String name) {
        return createTimerMetric(name);
    }

    protected AgentMetric[] createAdditionalPerIntervalMetric(String name) {
        return createPerIntervalMetric(name);
    }

    protected AgentMetric[] createAdditionalConcurrentInvocationMetric(String name) {
        return createConcurrentInvocationMetric(name);
    }

    /** A repository of its own, not shared through the agent-wide gatherers. */
    protected IRepository getSharedRepositoryNoSharedStructure(boolean perInterval) {
        return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(perInterval));
    }

    public static IRepository getAverageMetricRepository() {
        return new SharedDataStructure2(AverageMetricGathererWrapper.getFactory(true));
    }

    public static IRepository getCountQueuedRepository(boolean perInterval) {
        return new SharedDataStructure2(CountMetricGathererWrapper.getFactory(perInterval));
    }

    public static IRepository.Updater getUpdater() {
        return IRepository.Updater.kUpdate;
    }

    public static IRepository.Updater getIncreaser() {
        return IRepository.Updater.kIncrease;
    }

    public static IRepository.Updater getDecreaser() {
        return IRepository.Updater.kDecrease;
    }

    public static IRepository.Updater getNonCombiningUpdater() {
        return IRepository.Updater.kSet;
    }
}
