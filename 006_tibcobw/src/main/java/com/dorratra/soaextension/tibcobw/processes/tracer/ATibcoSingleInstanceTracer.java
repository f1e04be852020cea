/*
 * Tracer-factory base whose reentrancy level is computed once per instance and which is never
 * reported as shut off. The level comes from calculateReentrancyLevel applied to kNone, and
 * ITracerFactory_getReentrancyLevel returns that stored value on every call.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;

public abstract class ATibcoSingleInstanceTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Field initializers run only after super(...) returns, so this value is not yet set while the
	 * superclass constructor runs.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    public ATibcoSingleInstanceTracer(com.dorratra.introscope.agent.IAgent agent,
                               com.dorratra.util.properties.AttributeListing parameters,
                               com.dorratra.introscope.agent.trace.ProbeIdentification probeIdentification,
                               java.lang.Object sampleTracedObject)
    {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    public com.dorratra.introscope.agent.trace.ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return reentrancyLevel;
    }
    
    /**
     * Returns false unconditionally, so callers checking this flag never see the factory as shut
     * off.
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

}
