/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that takes part in
 * the thread's transaction. Its start and finish run doOnStartTrace and doOnEndTrace with the
 * transaction element the thread is in.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        doOnStartTrace(index, data, data.getCursor());
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        doOnEndTrace(index, data, data.getCursor());
    }

    /** Hook: the call started in the given transaction element. */
    public void doOnStartTrace(int index, IStackElement data, ITransactionElement element) {
    }

    /** Hook: the call ended in the given transaction element. */
    public void doOnEndTrace(int index, IStackElement data, ITransactionElement element) {
    }

    /** Hook: the transaction was abandoned before the call ended (the stand-in agent abandons none). */
    protected void doOnAbortedTransactionEndTrace(int index, IStackElement data) {
    }
}
