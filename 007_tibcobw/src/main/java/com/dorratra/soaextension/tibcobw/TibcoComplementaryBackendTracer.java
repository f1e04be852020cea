/*
 * Backend tracer that pairs the start and finish of each traced call. Start resolves the component
 * name, stores it in the invocation data at this tracer's index and adds it to the blame stack.
 * Finish reads that stored name back to end the boundary and remove it from the blame stack.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class TibcoComplementaryBackendTracer extends BackendTracer {
	
	public TibcoComplementaryBackendTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		String componentName = invocationData.getComponentNameAt(tracerIndex);
		getComponentTracer().endBoundaryPopped(componentName);
		removeComponentFromBlameStack(componentName, invocationData);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		String componentName = getComponentName(invocationData);
		// Finish reads this stored name instead of calling getComponentName again, so both ends of
		// the trace use the same component.
		invocationData.setComponentNameAt(componentName, tracerIndex);
		addComponentToBlameStack(componentName, invocationData);
	}
}
