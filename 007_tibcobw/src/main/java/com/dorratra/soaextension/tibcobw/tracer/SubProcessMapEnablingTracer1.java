/*
 * Adds a debug log line when a sub-process trace starts and otherwise hands the start to the
 * app-map enabling base class. Its finish step does nothing. It reports kNone reentrancy and is
 * never shut off.
 */
package com.dorratra.soaextension.tibcobw.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class SubProcessMapEnablingTracer1 extends AppMapEnablingTracer {

	public SubProcessMapEnablingTracer1(IAgent agent,
			AttributeListing attributeListing, ProbeIdentification probeIdent,
			Object object) {
		super(agent, attributeListing, probeIdent, object);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Left empty, so the base finish step never runs through this tracer.
	 * SubProcessMapEnablingTracer2 does the opposite: it skips start and runs finish.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	}

	@Override
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationdata) {
		TibcoBWUtils.getLogger().debug("SubProcessMapEnablingTracer1.startTrace()");
		// The debug line is written before delegating, so it is logged even if the base start
		// fails.
		super.ITracer_startTrace(tracerIndex, invocationdata);
		
	}

}
