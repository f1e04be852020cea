package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class used with traces in Tibco Addon
 * 
 * Class is used to calculate reentrancy level for Introscope agent
 * 
 */
public abstract class ATibcoSingleInstanceTracer extends ASingleInstanceTracerFactory {
	/**
	 * Instance initializers run right after super(...) returns, so this level is computed once per
	 * instance, from kNone, before the constructor body continues.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);;
	
	public abstract void ITracer_startTrace(int tracerIndex, InvocationData invocationData);
	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData invocationData);

	/**
	 * Class is used to calculate reentrancy level for Introscope agent
	 * 
	 * @param agent
	 * @param attrs
	 * @param probeId
	 * @param sampleTracedObject
	 */
	public ATibcoSingleInstanceTracer(IAgent agent,
			AttributeListing attrs, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, attrs, probeId, sampleTracedObject);
		// Currently there are no traces that need reentrancy

	}


	/**
	 * Method which gets reentrancy level for Introscope agent
	 * 
	 * @return - returns reentrancy level of the class
	 */
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return reentrancyLevel;
	}

	/**
	 * Method which determines if the tracer is shutoff in introscope
	 * 
	 * @return - returns false as the tracers are never shutoff in addon
	 */
	@Override
	public boolean ITracerFactory_isShutoff() {
		// Always false, so the agent never treats tracers from this factory as shut off.
		return false;
	}

}
