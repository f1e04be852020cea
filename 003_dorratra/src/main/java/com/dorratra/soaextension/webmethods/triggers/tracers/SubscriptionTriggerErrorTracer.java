package com.dorratra.soaextension.webmethods.triggers.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Error reporting tracer that looks for WebMethods Subscription triggers based on probe
 * and in case of an exception a metric is registered.
 */
public class SubscriptionTriggerErrorTracer extends MethodThrewErrorReportingTracer {
	
	public SubscriptionTriggerErrorTracer(IAgent agent, AttributeListing properties,
            ProbeIdentification identification, Object tracedBean) {
		super(agent, properties, identification, tracedBean);
	}
	
	/**
	 * Ends the trace.
	 * 
	 * @param tracerIndex
	 * @param data
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		String triggerName = WMUtils.getTriggerName(data);
		// The match is case-sensitive and a null name is skipped. Start uses the same test, so
		// only subscription triggers reach the base tracer.
		if (triggerName != null && triggerName.contains("subscription")) {
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String triggerName = WMUtils.getTriggerName(data);
		// Must match the test in ITracer_finishTrace so that starts and finishes stay paired.
		if (triggerName != null && triggerName.contains("subscription")) {
			super.ITracer_startTrace(tracerIndex, data);
		}
	}

}
