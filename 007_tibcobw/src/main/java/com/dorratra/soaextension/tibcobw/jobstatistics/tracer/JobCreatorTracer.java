/*
 * Registers each probed job creator with the shared JobWatchCollector once the traced call
 * finishes, so the heartbeat job monitor can report on it later. Starting the trace does nothing.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class JobCreatorTracer extends ASingleInstanceTracerFactory {

	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	private static final String debug_str = "Registered JobCreator";

	public JobCreatorTracer(IAgent iagent, AttributeListing attributeListing,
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
		// The collector keys the entry on the invocation object and builds its name from parameter
		// 0, the pool, and parameter 1, the process name.
		JobWatchCollector.getInstance().register(invocationdata);
		getAgent().IAgent_getModuleFeedback().debug(debug_str);
	}

}
