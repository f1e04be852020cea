/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point that is a transaction's
 * front end (its elements are front-end elements). When the thread is in no transaction, its start begins
 * one and its finish ends it.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import standin.StandInAgent;
import standin.ThreadState;

public class FrontendTracer extends BlamePointTracer {

    public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        if (ThreadState.get().getFrontBoundary() == null && getAgent() instanceof StandInAgent) {
            ((StandInAgent) getAgent()).beginTransaction();
            data.put(transactionKey(index), Boolean.TRUE);
        }
        super.ITracer_startTrace(index, data);
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        String frontBoundary = ThreadState.get().getFrontBoundary();
        super.ITracer_finishTrace(index, data);
        if (data.get(transactionKey(index)) != null) {
            ((StandInAgent) getAgent()).endTransaction(frontBoundary);
        }
    }

    /** Its elements are front-end elements. */
    public ITransactionElement getElementOnStartTrace(Object key, int index, IStackElement data,
            ITransactionElement current) {
        ITransactionElement element = super.getElementOnStartTrace(key, index, data, current);
        ((WilyTransactionElement) element).setFrontend(true);
        return element;
    }

    private String transactionKey(int index) {
        return FrontendTracer.class.getName() + ".transaction." + index;
    }
}
