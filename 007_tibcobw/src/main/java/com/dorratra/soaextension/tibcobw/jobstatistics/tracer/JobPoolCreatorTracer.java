/*
 * Registers each probed job pool with the shared JobWatchCollector once the traced call finishes,
 * so it is kept for heartbeat reporting. Starting the trace does nothing.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class JobPoolCreatorTracer extends ASingleInstanceTracerFactory {

	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	private static final String debug_str = "Registered JobPool";

	public JobPoolCreatorTracer(IAgent iagent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object obj) {
		super(iagent, attributeListing, probeIdentification, obj);
		
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return reentrancyLevel;
	}

	public void ITracer_startTrace(int i, InvocationData invocationdata) {
			}
	public void ITracer_finishTrace(int i, InvocationData invocationdata) 
	{
		// Only the invocation object is passed. The collector names it by reflectively calling the
		// method named by KConstants.kM_JobPool_getName, and silently skips the pool if that call
		// fails.
		JobWatchCollector.getInstance().registerJobPool(invocationdata.getInvocationObject());
		getAgent().IAgent_getModuleFeedback().debug(debug_str);
	}

}
