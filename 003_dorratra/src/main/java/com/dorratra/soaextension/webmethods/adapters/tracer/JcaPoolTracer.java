package com.dorratra.soaextension.webmethods.adapters.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEAttribute;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Registers noticed WebMethods JCA Connection Pools with the monitor.
 * 
 * @see JcaPoolMonitor
 */
public final class JcaPoolTracer extends ASingleInstanceTracerFactory
{
    /**
     * Constructor required by ASingleInstanceTracerFactory.
     * 
     * @param agent
     * @param attributes
     * @param probeIdentification
     * @param tracedObject
     */
    public JcaPoolTracer(final IAgent agent, final AttributeListing attributes, final ProbeIdentification probeIdentification,
            final Object tracedObject)
    {
        super(agent, attributes, probeIdentification, tracedObject);
    }

    /**
     * Overridden to do nothing, per ASingleInstanceTracerFactory.
     * 
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData)
    {
    }

    /**
     * Overridden to do nothing, per ASingleInstanceTracerFactory.
     * 
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_getReentrancyLevel()
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    /**
     * Overridden to do nothing, per ASingleInstanceTracerFactory.
     * 
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_getFixedMetrics()
     */
    public ESEAttribute[] ITracerFactory_getFixedMetrics()
    {
        return null;
    }

    /**
     * Overridden to do nothing, per ASingleInstanceTracerFactory.
     * 
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_isShutoff()
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    /**
     * When a WebMethods JCA Connection Pool is noticed, start tracking it.
     * 
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData)
    {
        final Object jcaConnectionPool = invocationData.getInvocationObject();
        if (jcaConnectionPool != null)
        {
            // start monitoring the pool if it is poolable
            JcaPoolMonitor.noticeJCAPool(jcaConnectionPool);

            WMUtils.getLogger().info("Noticed JCA connection pool " + jcaConnectionPool);
        }
    }
}
