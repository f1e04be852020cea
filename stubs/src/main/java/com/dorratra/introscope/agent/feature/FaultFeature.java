/*
 * Plain stand-in of the APM agent's API (not the agent's code): faults (a SOAP fault, say) of monitored
 * calls, reported like errors, and the transaction element that counts them.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Map;

import standin.StandInAgent;
import standin.ThreadState;

public class FaultFeature {

    public static void constructAndSendFaultSnapshotToServer(InvocationData data, String message, IAgent agent) {
        StandInAgent.send(agent, "Fault snapshot", message);
    }

    public static void decorateTransactionsWithFault(InvocationData data, String message) {
        ThreadState.get().addDecoration("Fault: " + message);
    }

    /** Counts the fault on the transaction element the call is in, when it counts faults. */
    public static void incrementFaultMetric(InvocationData data) {
        if (data.getCursor() instanceof FaultedBlameTransactionElement) {
            incrementFaultMetric((FaultedBlameTransactionElement) data.getCursor(), data);
        }
    }

    public static void incrementFaultMetric(FaultedBlameTransactionElement element, InvocationData data) {
        element.getFaultsRepository().update(IRepository.Updater.kIncrease, 0, data.getWallClockStartTime(),
                data.hashCode());
    }

    /** An element like any other whose faults repository reports to the given fault metrics. */
    public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String componentName,
            int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
            IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation info,
            AgentMetric[] faultMetrics) {
        return new FaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous,
                start, metrics, timer, perInterval, concurrent, errors, stalls, info, faultMetrics);
    }
}
