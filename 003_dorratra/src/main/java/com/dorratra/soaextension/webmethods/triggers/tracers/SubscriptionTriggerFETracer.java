/*
 * Times a whole trigger method as a blame point, but only when the trigger name read from the
 * invocation data contains the lowercase text "subscription". Other triggers pass through
 * untouched.
 */
package com.dorratra.soaextension.webmethods.triggers.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 *	This is the frontend tracer which creates metrics for the entire Subscription trigger method execution time.
 * 
 */
public class SubscriptionTriggerFETracer extends BlamePointTracer {

	
	public SubscriptionTriggerFETracer(IAgent agent, AttributeListing properties, ProbeIdentification identification,
            Object tracedBean){
		super(agent, properties, identification, tracedBean);

	}
	/**
	 * Ends the trace.
	 * 
	 * @param tracerIndex
	 * @param data
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		// Start and finish use the same test, so a call gets both halves of the blame-point trace
		// or neither. The match is case-sensitive, so "Subscription" would not pass.
		String triggerName = WMUtils.getTriggerName(data);		
		if (triggerName != null && triggerName.contains("subscription")) {	
			super.ITracer_finishTrace(tracerIndex, data);			
		}
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String triggerName = WMUtils.getTriggerName(data);
		if (triggerName != null && triggerName.contains("subscription")) {		
			super.ITracer_startTrace(tracerIndex, data);			
		}
	}
}
