/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point. It names the call with
 * the directive's template, puts the name on the thread's blame stack for the call's duration and
 * reports Average Response Time (ms), Responses Per Interval and Errors Per Interval under it.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import standin.ThreadState;

public class BlamePointTracer extends ASingleInstanceTracerFactory {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        String name = formatParameterizedResource(data);
        data.put(startKey(index), new Object[] {name, Long.valueOf(System.nanoTime())});
        ThreadState.get().push(name);
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        Object[] started = (Object[]) data.get(startKey(index));
        if (started == null) {
            return;
        }
        ThreadState.get().pop();
        String name = (String) started[0];
        long millis = (System.nanoTime() - ((Long) started[1]).longValue()) / 1000000L;
        DataAccumulatorFactory metrics = getAgent().IAgent_getDataAccumulatorFactory();
        metrics.record(name + ":Average Response Time (ms)", DataAccumulatorFactory.kAverage, millis);
        metrics.record(name + ":Responses Per Interval", DataAccumulatorFactory.kIntervalCounter, 1);
        if (data.hasInvocationThrownException()) {
            metrics.record(name + ":Errors Per Interval", DataAccumulatorFactory.kIntervalCounter, 1);
        }
    }

    private String startKey(int index) {
        return BlamePointTracer.class.getName() + ".start." + index;
    }
}
