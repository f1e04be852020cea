/*
 * Counterpart to SubProcessMapEnablingTracer1: it does nothing on start. On finish, it overwrites
 * the component name at the current tracer index with the formatted parameterized name, then runs
 * the base finish step. The two classes split start and finish between them.
 */
package com.dorratra.soaextension.tibcobw.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class SubProcessMapEnablingTracer2 extends AppMapEnablingTracer {

	
	public SubProcessMapEnablingTracer2(IAgent agent,
			AttributeListing attributeListing, ProbeIdentification probeIdent,
			Object object) {
		super(agent, attributeListing, probeIdent, object);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

	}

	@Override
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationdata) {
		// formatParameterizedName comes from the base class. A null result keeps whatever
		// component name is already set at tracerIndex.
		String component = formatParameterizedName(invocationdata);
		TibcoBWUtils.getLogger().debug("SubProcessMapEnablingTracer2.finishTrace component: " + component);
		if (component != null){
			invocationdata.setComponentNameAt(component, tracerIndex);
		}
		// The base finish runs after the rename, so the name set above is already in place when it
		// runs.
		super.ITracer_finishTrace(tracerIndex, invocationdata);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
