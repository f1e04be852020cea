/*
 * Plain stand-in of the APM agent's API (not the agent's code): a classic blame point. It adds the
 * component (the formatted resource) to the thread's blame stack for the call and reports Average
 * Response Time (ms) and Responses Per Interval under it.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactory {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected String getComponentName(InvocationData data) {
        return formatParameterizedResource(data);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        String name = getComponentName(data);
        data.setComponentNameAt(name, index);
        data.put(startKey(index), Long.valueOf(System.nanoTime()));
        getComponentTracer().addComponent(name, data);
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        Long started = (Long) data.get(startKey(index));
        if (started == null) {
            return;
        }
        String name = data.getComponentNameAt(index);
        getComponentTracer().removeComponent(name);
        long millis = (System.nanoTime() - started.longValue()) / 1000000L;
        DataAccumulatorFactory metrics = getDataAccumulatorFactory();
        metrics.record(name + ":Average Response Time (ms)", DataAccumulatorFactory.kAverage, millis);
        metrics.record(name + ":Responses Per Interval", DataAccumulatorFactory.kIntervalCounter, 1);
    }

    private String startKey(int index) {
        return BlamePointTracer.class.getName() + ".start." + index;
    }
}
