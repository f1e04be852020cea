/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer on the agent's
 * blame stack. Its hooks are called as elements it starts begin and end, and for a transaction that
 * is given up while the call is open.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected void doOnStartTrace(int index, IStackElement data, ITransactionElement element) {
    }

    protected void doOnEndTrace(int index, IStackElement data, ITransactionElement element) {
    }

    protected void doOnAbortedTransactionEndTrace(int index, IStackElement data) {
    }
}
