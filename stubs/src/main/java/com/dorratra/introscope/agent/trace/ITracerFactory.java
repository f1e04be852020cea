/* Plain stand-in of the APM agent's API (not its code): makes the tracer of a call, unless it is shut off. */
package com.dorratra.introscope.agent.trace;

public interface ITracerFactory {

    /** The tracer for the call, or null for none. */
    ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data);

    boolean ITracerFactory_isShutoff();

    /** The listener hears each metric name this factory formats. */
    void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener listener);
}
