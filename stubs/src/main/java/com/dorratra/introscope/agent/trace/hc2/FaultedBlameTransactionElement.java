/* Plain stand-in of the APM agent's API (not the agent's code): a transaction element that also counts faults. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Map;

public class FaultedBlameTransactionElement extends WilyTransactionElement {

    private final SharedDataStructure2 fFaults = new SharedDataStructure2(CountMetricGathererWrapper.getFactory(true));

    public FaultedBlameTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            Map metrics, IRepository timer, IRepository perInterval, IRepository concurrent, IRepository errors,
            IRepository stalls, ProbeInformation probeInformation, AgentMetric[] faultMetrics) {
        super(key, componentName, blameStatus, isStartTrace, parent, previous, start, metrics, timer, perInterval,
                concurrent, errors, stalls, probeInformation, false, false);
        fFaults.bind(faultMetrics);
    }

    /** The faults of the blame point are counted in its start element. */
    public IRepository getFaultsRepository() {
        IBlameTransactionElement start = getStartTraceBlamePoint();
        return start instanceof FaultedBlameTransactionElement && start != this
                ? ((FaultedBlameTransactionElement) start).getFaultsRepository() : fFaults;
    }
}
