/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that reports one
 * metric of the transaction, through the repository it gives for the call.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory {

    /** The one metric of the tracer as the call holds it. */
    public interface ISingleMetricHolder {
    }

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /** The repository the call's metric goes to. */
    protected abstract IRepository getRepository(InvocationData data, ISharedMetricHolder holder);

    protected abstract void doOnStartTrace(int index, IStackElement data, ISingleMetricHolder holder);

    protected abstract void doOnEndTrace(int index, IStackElement data, ISingleMetricHolder holder);
}
