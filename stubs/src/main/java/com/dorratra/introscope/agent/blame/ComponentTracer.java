/*
 * Plain stand-in of the APM agent's API (not the agent's code): the thread's blame stack as tracers
 * change it by hand (add and remove a component), with the transaction-trace parameters a component
 * adds, the boundary error mark and the thread's cross-process data.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import standin.ThreadState;

public class ComponentTracer {

    public void addComponent(String component) {
        ThreadState.get().push(component);
    }

    /** Adds the component with one transaction-trace parameter. */
    public void addComponent(String component, String parameterName, String parameterValue) {
        ThreadState.get().push(component);
        ThreadState.get().addTraceParameter(parameterName, parameterValue);
    }

    public void removeComponent(String component) {
        ThreadState.get().remove(component);
    }

    public void addExtraParameter(String name, String value) {
        ThreadState.get().addTraceParameter(name, value);
    }

    /** The transaction ends in error at its boundary. */
    public void noteBoundaryError() {
        ThreadState.get().noteBoundaryError();
    }

    /** The end boundary of the component was left: the component comes off the blame stack. */
    public void endBoundaryPopped(String component) {
        ThreadState.get().remove(component);
    }

    /** The transaction is traced in the context of a URL. */
    public void setInURLTracingContext() {
        ThreadState.get().setInURLTracingContext();
    }

    public SharedCrossProcessData getCrossProcessDataCache() {
        return ThreadState.get().getCrossProcessData();
    }

    public static SharedCrossProcessData staticGetCrossProcessDataCache() {
        return ThreadState.get().getCrossProcessData();
    }
}
