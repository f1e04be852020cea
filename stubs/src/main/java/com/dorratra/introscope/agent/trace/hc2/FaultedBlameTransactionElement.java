/* Plain stand-in of the APM agent's API (not the agent's code): a transaction element that also counts faults. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

public class FaultedBlameTransactionElement extends WilyTransactionElement {

    public FaultedBlameTransactionElement(Object key, String name, int blameStatus, boolean blamePoint,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            Map metrics, IRepository timer, IRepository perInterval, IRepository concurrent, IRepository errors,
            IRepository stalls, ProbeInformation probeInformation, boolean traceParameters, boolean keepArguments) {
        super(key, name, blameStatus, blamePoint, parent, previous, start, metrics, timer, perInterval, concurrent,
                errors, stalls, probeInformation, traceParameters, keepArguments);
    }
}
