/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that reports one
 * metric, through the accumulator it creates for the metric's name.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory {

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /** The accumulator of the tracer's metric under the formatted name. */
    protected abstract IDataAccumulator createDataAccumulator(String formattedMetricName);
}
