/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that the agent
 * creates once per probe and that is its own tracer. It holds the directive's parameters, its metric
 * name template and its name formatter (see ATracerFactory).
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory extends ATracerFactory implements ITracer {

    public ASingleInstanceTracerFactory() {
    }

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        return this;
    }

    /** A tracer that has shut itself off is no longer run by the agent. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public DataAccumulatorFactory getDataAccumulatorFactory() {
        return getAgent().IAgent_getDataAccumulatorFactory();
    }

    /** The level the tracer asks for, as the agent grants it. */
    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
        return level;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return calculateReentrancyLevel(ReentrancyLevel.kInstance);
    }

    /** The directive's metric name template, filled by its name formatter when it has one. */
    protected String formatParameterizedResource(InvocationData data) {
        return formatParameterizedName(data);
    }
}
