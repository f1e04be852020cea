/*
 * Plain stand-in of the APM agent's API (not the agent's code): the blame stack's fault feature, like
 * the error feature, for SOAP faults counted under "<component>:SOAP Faults Per Interval".
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Map;

import standin.ThreadState;

public class FaultFeature {

    public static String getFaultsMetricName(String component) {
        return component + ":SOAP Faults Per Interval";
    }

    public static void constructAndSendFaultSnapshotToServer(InvocationData data, String message, IAgent agent) {
        ErrorFeature.constructAndSendErrorSnapshotToServer(data, message, agent);
    }

    public static void decorateTransactionsWithFault(InvocationData data, String message) {
        ThreadState.get().getTraceParameters().put("Fault Message", message);
    }

    /** Counts the fault on the element the call started. */
    public static void incrementFaultMetric(InvocationData data) {
        WilyTransactionElement element = ErrorFeature.elementOf(data);
        long now = System.currentTimeMillis();
        if (element != null && element.getFaultsRepository() != null) {
            element.getFaultsRepository().update(BlamePointTracer.getIncreaser(), 0, now, now);
        }
    }

    public static void incrementFaultMetric(FaultedBlameTransactionElement element, InvocationData data) {
        long now = System.currentTimeMillis();
        if (element.getFaultsRepository() != null) {
            element.getFaultsRepository().update(BlamePointTracer.getIncreaser(), 0, now, now);
        }
    }

    /** An element whose faults go to the given fault metrics. */
    public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String name,
            int blameStatus, boolean blamePoint, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
            IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation probeInformation,
            AgentMetric[] faultMetrics) {
        return createFaultedBlameTransactionElement(key, name, blameStatus, blamePoint, parent, previous, start,
                metrics, timer, perInterval, concurrent, errors, stalls, probeInformation, faultMetrics, false, false,
                true);
    }

    /** An element whose faults go to the given fault metrics. */
    public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String name,
            int blameStatus, boolean blamePoint, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
            IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation probeInformation,
            AgentMetric[] faultMetrics, boolean traceParameters, boolean keepArguments, boolean countFaults) {
        WilyTransactionElement element = new FaultedBlameTransactionElement(key, name, blameStatus, blamePoint, parent,
                previous, start, metrics, timer, perInterval, concurrent, errors, stalls, probeInformation,
                traceParameters, keepArguments);
        if (countFaults) {
            SharedDataStructure3 faults = new SharedDataStructure3(CountMetricGathererWrapper.getFactory(true));
            faults.bind(faultMetrics);
            element.setFaultsRepository(faults);
        }
        return element;
    }
}
