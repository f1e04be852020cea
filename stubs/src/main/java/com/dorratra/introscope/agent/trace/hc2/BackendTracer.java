/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point for a call out of the
 * process (a back end). When the transaction came in through a front end, the back end's metrics are
 * also reported as called by it: <front end>|Called Backends|<back end>.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;

public class BackendTracer extends BlamePointTracer {

    public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public ITransactionElement getElementOnStartTrace(Object key, int index, IStackElement data,
            ITransactionElement cursor) {
        ITransactionElement element = super.getElementOnStartTrace(key, index, data, cursor);
        if (element instanceof WilyTransactionElement) {
            IBlameTransactionElement frontend = getFrontendElementForCalledBackendMetrics(
                    (WilyTransactionElement) element);
            if (frontend != null) {
                createCalledMetrics(index, (InvocationData) data, (WilyTransactionElement) element, frontend);
            }
        }
        return element;
    }

    /** The back end's repositories also report under <front end>|Called Backends|<back end>. */
    protected void createCalledMetrics(int index, InvocationData data, WilyTransactionElement element,
            IBlameTransactionElement frontend) {
        String called = ((WilyTransactionElement) frontend).getComponentName() + "|Called Backends|"
                + element.getComponentName();
        bind(element.getTimerRepository(), createTimerMetric(getTimerMetricName(called)));
        bind(element.getPerIntervalRepository(), createPerIntervalMetric(getPerIntervalMetricName(called)));
        bind(element.getErrorsRepository(), createErrorsMetric(getErrorsMetricName(called)));
    }

    private static void bind(Object repository, com.dorratra.introscope.spec.metric.AgentMetric[] metrics) {
        if (repository instanceof SharedDataStructure3) {
            ((SharedDataStructure3) repository).bind(metrics);
        }
    }

    /** Hook: metrics of the back end called in a business transaction (the stand-in agent has none). */
    protected void createCalledBusinessMetrics(int index, InvocationData data, WilyTransactionElement element,
            IBizTrx transaction) {
    }

    /** The start element of the nearest front end before the element, or null. */
    public static IBlameTransactionElement getFrontendElementForCalledBackendMetrics(IBlameTransactionElement element) {
        for (IBlameTransactionElement e = element; e != null; e = e.getPreviousBlamePoint()) {
            if (e.isFrontend()) {
                return e.getStartTraceBlamePoint();
            }
        }
        return null;
    }
}
