/*
 * Plain stand-in of the APM agent's API (not the agent's code): the thread's blame stack as tracers
 * see it: components added and removed around calls, an error noted at the transaction's boundary,
 * extra transaction trace parameters and the cross-process data.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import standin.ThreadState;

public class ComponentTracer {

    private final SharedCrossProcessData fCrossProcessData = new SharedCrossProcessData();

    public void addComponent(String component) {
        ThreadState.get().push(component);
    }

    public void addComponent(String component, InvocationData data) {
        ThreadState.get().push(component);
    }

    public void removeComponent(String component) {
        ThreadState.get().remove(component);
    }

    /** Marks the thread's transaction as ending in error; the front end counts it. */
    public void noteBoundaryError() {
        ThreadState.get().noteBoundaryError();
    }

    public void addExtraParameter(String key, String value) {
        ThreadState.get().getTraceParameters().put(key, value);
    }

    public SharedCrossProcessData getCrossProcessDataCache() {
        return fCrossProcessData;
    }

    /** Drops the thread's cross-process data. */
    public void invalidateCrossProcessDataCache() {
        ThreadState.get().getParamsOut().clear();
        ThreadState.get().setCorrelationId(null);
    }
}
