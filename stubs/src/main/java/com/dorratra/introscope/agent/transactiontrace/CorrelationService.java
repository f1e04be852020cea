/*
 * Plain stand-in of the APM agent's API (not the agent's code): reads the correlation id an incoming
 * call carries (header CorID, from the call's parameter map, else asked for by name) and adopts it for
 * the thread. The flag is not read by the stand-in.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.trace.InvocationData;

public class CorrelationService {

    private static final CorrelationService kInstance = new CorrelationService();

    public static CorrelationService getInstance() {
        return kInstance;
    }

    /** The incoming id, or null when the call carries none. */
    public CorrelationId getCorrelationId(InvocationData data, ICorrelationParameterProvider provider, boolean flag) {
        String id = provider.getCorrelationParameterMap().get("CorID");
        if (id == null) {
            id = provider.getCorrelationParameter("CorID");
        }
        if (id == null) {
            return null;
        }
        return new CorrelationId(id, true);
    }
}
