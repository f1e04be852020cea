/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a transaction-trace filter
 * that a trace session creates with its parameters. A head filter decides node by node: TRUE or FALSE
 * decides, null leaves it open; when no node decided, shouldCollectFinal does.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ACustomTransactionTraceFilter implements Serializable {

    private final Map fParameters;

    public ACustomTransactionTraceFilter() {
        this(new HashMap());
    }

    public ACustomTransactionTraceFilter(Map parameters) {
        fParameters = parameters;
    }

    public Map getParameters() {
        return fParameters;
    }

    public abstract Boolean shouldCollectHead(Map parameters);

    public abstract boolean shouldCollectFinal();
}
