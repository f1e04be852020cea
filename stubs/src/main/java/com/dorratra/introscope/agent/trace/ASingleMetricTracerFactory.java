/* Plain stand-in of the APM agent's API (not the agent's code): a tracer that reports one metric. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory {

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /** The accumulator for the tracer's formatted metric name: by default a count over the interval. */
    protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }
}
