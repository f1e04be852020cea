/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point. Its start names the
 * call (getComponentName: the directive's template, formatted, without its metric part; with
 * names.cache=true, the name a cacheable formatter gives is cached under its getKey), builds the
 * element (constructTransactionElement: by default with Average Response Time (ms), Responses Per
 * Interval, Concurrent Invocations and Errors Per Interval under the name), puts it on the thread's
 * blame stack and calls doOnStartTrace. Its finish takes the element off, calls
 * updateCustomMetricsIfAny and doOnEndTrace, which by default posts the time, the response and the
 * end of the invocation. Errors count only when an error feature reports them.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

import standin.ThreadState;

public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

    /** Stripes of the shared repositories. */
    protected int fNumberOfStripes = Runtime.getRuntime().availableProcessors();

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        doStartBlamePointTrace(index, data);
    }

    protected void doStartBlamePointTrace(int index, InvocationData data) {
        String name = getComponentName(data);
        ThreadState thread = ThreadState.get();
        data.setComponentNameAt(name, index);
        WilyTransactionElement element = (WilyTransactionElement) getElementOnStartTrace(getBlameKey(data), index,
                data, thread.getElements().peek());
        element.setSubscribedToErrors(subscribeToDownstreamErrors());
        data.put(elementKey(index), element);
        thread.getElements().push(element);
        thread.push(name);
        doOnStartTrace(index, data, element);
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        WilyTransactionElement element = (WilyTransactionElement) data.get(elementKey(index));
        if (element == null) {
            return;
        }
        data.put(elementKey(index), null);
        ThreadState thread = ThreadState.get();
        thread.getElements().remove(element);
        thread.remove(element.getComponentName());
        updateCustomMetricsIfAny(element, data);
        doOnEndTrace(index, data, element);
    }

    /** The element the call starts, under the name the call was given, after the thread's current one. */
    public ITransactionElement getElementOnStartTrace(Object key, int index, IStackElement data,
            ITransactionElement current) {
        InvocationData invocation = (InvocationData) data;
        IBlameTransactionElement previous = current instanceof IBlameTransactionElement
                ? (IBlameTransactionElement) current : null;
        return constructTransactionElement(key, invocation.getComponentNameAt(index), getBlameStatus(), true, current,
                previous, null, invocation.getProbeInformation());
    }

    /**
     * The key of the call's blamed component: the key that a cacheable formatter gives the call (from the
     * directive's template), else the called object.
     */
    protected Object getBlameKey(InvocationData data) {
        INameFormatter formatter = getCustomNameFormatter();
        return formatter instanceof ICacheableBlameKeyNameFormatter ? ((ICacheableBlameKeyNameFormatter) formatter)
                .getKey(getModuleFeedback(), getNameParameter(), data) : data.getInvocationObject();
    }

    /** Remembers the element as the call's start cursor and counts the invocation as running. */
    protected void doOnStartTrace(int index, IStackElement data, ITransactionElement element) {
        ((InvocationData) data).setStartCursorAt(element, index);
        ICounterRepository concurrent = ((WilyTransactionElement) element).getConcurrentInvocations();
        if (concurrent != null) {
            concurrent.increase(System.currentTimeMillis());
        }
    }

    /** Posts the call's time and response to the element's repositories and ends its invocation. */
    protected void doOnEndTrace(int index, IStackElement stackElement, ITransactionElement element) {
        InvocationData data = (InvocationData) stackElement;
        WilyTransactionElement we = (WilyTransactionElement) element;
        long start = data.getWallClockStartTime();
        long end = data.getWallClockFinishTime();
        if (we.getTimerRepository() != null) {
            we.getTimerRepository().update(getUpdater(), end - start, start, end);
        }
        if (we.getPerIntervalRepository() != null) {
            we.getPerIntervalRepository().update(getIncreaser(), 0, start, end);
        }
        if (we.getConcurrentInvocations() != null) {
            we.getConcurrentInvocations().decrease(end);
        }
    }

    /** Metrics of the call beyond the element's own; none by default. */
    protected void updateCustomMetricsIfAny(WilyTransactionElement element, InvocationData data) {
    }

    protected boolean subscribeToDownstreamErrors() {
        return false;
    }

    protected boolean subscribeToDownstreamStalls() {
        return false;
    }

    public void offerNewTransactionInstanceElementOnStartTrace(int index, IStackElement data, ITransactionElement element) {
    }

    public void offerNewTransactionInstanceElementOnEndTrace(int index, IStackElement data, ITransactionElement element) {
    }

    protected String getComponentName(InvocationData data) {
        return formatBlamePointName(data);
    }

    protected WilyTransactionElement constructTransactionElement(Object key, String name, int blameStatus,
            boolean blamePoint, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation probeInformation) {
        Map<IRepository, AgentMetric[]> metrics = new HashMap<IRepository, AgentMetric[]>();
        IRepository timer = getSharedRepository(false, fNumberOfStripes);
        IRepository perInterval = getSharedRepository(false, fNumberOfStripes);
        SharedDataStructure3 concurrent = new SharedDataStructure3(CountMetricGathererWrapper.getFactory(true));
        IRepository errors = getSharedRepositoryNoSharedStructure(true);
        metrics.put(timer, createTimerMetric(getTimerMetricName(name)));
        metrics.put(perInterval, createPerIntervalMetric(getPerIntervalMetricName(name)));
        metrics.put(concurrent, createConcurrentInvocationMetric(getConcurrentInvocationMetricName(name)));
        if (shouldForceStandardBlameMetrics()) {
            metrics.put(errors, createErrorsMetric(getErrorsMetricName(name)));
        }
        return new WilyTransactionElement(key, name, blameStatus, blamePoint, parent, previous, start, metrics,
                timer, perInterval, concurrent, errors, null, probeInformation, false, false);
    }

    /** A directive parameter read as a boolean; a missing one gives the default. */
    protected boolean calculateBooleanParameter(String key, boolean defaultValue) {
        String value = getParameter(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Whether the element reports errors and stalls (directive parameter, on by default). */
    protected boolean shouldForceStandardBlameMetrics() {
        return calculateBooleanParameter("forceStandardBlameMetrics", true);
    }

    /** 1 when the directive makes the tracer a blame point (the default), 0 otherwise. */
    protected int getBlameStatus() {
        return calculateBooleanParameter("blamePoint", true) ? 1 : 0;
    }

    protected AgentMetric[] createErrorsMetric(String name) {
        return new AgentMetric[] {new AgentMetric(name, AgentMetric.kLongIntervalCounter)};
    }

    protected AgentMetric[] createTimerMetric(String name) {
        return new AgentMetric[] {new AgentMetric(name, AgentMetric.kIntegerDuration)};
    }

    protected AgentMetric[] createPerIntervalMetric(String name) {
        return new AgentMetric[] {new AgentMetric(name, AgentMetric.kLongIntervalCounter)};
    }

    protected AgentMetric[] createConcurrentInvocationMetric(String name) {
        return new AgentMetric[] {new AgentMetric(name, AgentMetric.kIntegerFluctuatingCounter)};
    }

    protected AgentMetric[] createStallsMetric(String name) {
        return new AgentMetric[] {new AgentMetric(name, AgentMetric.kIntegerFluctuatingCounter)};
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

    protected String getConcurrentInvocationMetricName(String name) {
        return name + ":Concurrent Invocations";
    }

    protected String getStallsMetricName(String name) {
        return name + ":Stall Count";
    }

    /** The blamed component of the call, from its key. */
    protected ABlameComponent getBlameComponent(int index, InvocationData data) {
        return ABlameComponent.getInstance(getBlameKey(data));
    }

    /** The bit of the transaction-trace filters that the tracer's calls enable; none by default. */
    protected long getFilterEnablerBit() {
        return 0L;
    }

    /** The stand-in agent keeps no component ids to hand back. */
    protected void consumeComponentId(InvocationData data) {
    }

    protected String getErrorsMetricName(String name) {
        return name + ":Errors Per Interval";
    }

    protected String getTimerMetricName(String name) {
        return name + ":Average Response Time (ms)";
    }

    protected String getPerIntervalMetricName(String name) {
        return name + ":Responses Per Interval";
    }

    protected IRepository getSharedRepository(boolean synchronizedGathering, int stripes) {
        return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(synchronizedGathering));
    }

    protected IRepository getSharedRepositoryNoSharedStructure(boolean synchronizedGathering) {
        return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(synchronizedGathering));
    }

    public static IRepository getCountQueuedRepository(boolean synchronizedGathering) {
        return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(synchronizedGathering));
    }

    public static IRepository getAverageMetricRepository() {
        return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(true));
    }

    /** Counts one down per update. */
    public static IRepository.Update getDecreaser() {
        return IRepository.Update.kDecrease;
    }

    /** Counts one per update. */
    public static IRepository.Update getIncreaser() {
        return IRepository.Update.kIncrease;
    }

    /** Adds the update's value as a sample. */
    public static IRepository.Update getUpdater() {
        return IRepository.Update.kSample;
    }

    /** Sets the metric to the update's value. */
    public static IRepository.Update getNonCombiningUpdater() {
        return IRepository.Update.kSet;
    }

    protected String elementKey(int index) {
        return BlamePointTracer.class.getName() + ".element." + index;
    }
}
