/*
 * Sets the thread-local end flag when its probe starts, and does nothing at finish.
 * JobCourierTracerEnhanced.updateCustomMetricsIfAny checks that flag before recording a job's
 * custom timing metrics, and then clears it.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.processes.tracer.JobThreadlocal;
import com.dorratra.util.properties.AttributeListing;

public class JobIfKilledTracer extends ATibcoSingleInstanceTracer {

	public JobIfKilledTracer(IAgent agent, AttributeListing properties,
			ProbeIdentification probeinformation, Object sampleTracedObject) {
		super(agent, properties, probeinformation, sampleTracedObject);
		

	}

	public void ITracer_finishTrace(int i, InvocationData invocationdata) {
		
	}
	// marks the job on this thread as ended
	public void ITracer_startTrace(int i, InvocationData invocationdata) {
		JobThreadlocal.setEnd(true);
	}

}
