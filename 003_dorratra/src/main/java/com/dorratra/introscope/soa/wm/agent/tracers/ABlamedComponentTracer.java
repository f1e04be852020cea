package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * This tracer adds the formatted component name to the component tracer
 * when the traced method starts and removes it when the method finishes.
 *
 */
public class ABlamedComponentTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Constructor
	 * @param agent
	 * @param listing
	 * @param probeidentification
	 * @param obj
	 */
	public ABlamedComponentTracer(IAgent agent, AttributeListing listing,
			ProbeIdentification probeidentification, Object obj)
	{
		super(agent, listing, probeidentification, obj);
	}
	
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
        // Finish must format the same name that start did, or removeComponent will not match the
        // component added at start.
        String s = formatParameterizedName(invocationdata);
        getComponentTracer().removeComponent(s);
	}
    
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
        String s = formatParameterizedName(invocationdata);
        // The component stays added for the whole traced call and is removed in finishTrace.
        getComponentTracer().addComponent(s, invocationdata);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 */
	public boolean ITracerFactory_isShutoff()
	{
		// Never reports itself shut off, so start and finish always run.
		return false;
	}
}
