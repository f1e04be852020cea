/*
 * On finishing a traced activity-log call, and only while WmCache reports activity error logging
 * as enabled, picks a message from invocation parameter 3, else parameter 2, else the empty
 * string. When parameter 0 is 0, it formats the parameterized name and pushes parameter 1's text
 * with that message onto WmTNRoutingBlameStack. BizDocRecognizeTracer and
 * BlamedAndErrorReportingTracer later read that stack by their error_cls parameter. Starting a
 * trace only writes debug output.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer for activity log entries. Errors (entry type 0) are recorded with
 * their messages in the {@link WmTNRoutingBlameStack}.
 */
public class ActivityLogEntryTracer extends ASingleMetricTracerFactory {

	/**
	 * kActivityLogEntryError {@value}
	 */
	public static final String kActivityLogEntryError = "createError";
	/**
	 * kActivityLogEntryWarning {@value}
	 */
	public static final String kActivityLogEntryWarning = "createWarning";
	/**
	 * kWarningMessage String constant {@value} 
	 */
	public static final String kWarningMessage = "Warning Message";
	/**
	 * kMessage String constant {@value} 
	 */
	public static final String kMessage = "Message";

	public ActivityLogEntryTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The correlation id is fetched outside the try block, so a failure here is not caught by
		// it; both debug lines reuse this one value.
		String corId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();

		if (WMUtils.getLogger().isDebugEnabled())
			WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] START:" + 
					"ActivityLogEntryTracer.ITracer_finishTrace() COR ID :"+corId);
		
		// Anything thrown inside is logged at error level and the end debug line still runs. This
		// includes unboxing parameter 0 when it is null or not an Integer. The early return below
		// skips that end line.
		try {
			/* if the activity error logging is not enabled . just return */
			if (!WmCache.isActivityErrorLoggingEnabled())
				return;

			
			// The full message takes precedence: with brief "timeout" and full null, strMessage is
			// "timeout"; with both set, the full text is used.
			String strMessage = null;
			Object objBriefMessage = data.getInvocationParameterAsObject(2);
			Object objFullMessage = data.getInvocationParameterAsObject(3);

			if (objFullMessage != null)
				strMessage = objFullMessage.toString();
			else if (objBriefMessage != null)
				strMessage = objBriefMessage.toString();
			else
				strMessage = "";  // If both messages are null, an empty string is used for the error message 
	
			/* get the first param */
			int type = (Integer) data.getInvocationParameterAsObject(0);

			/* if the type is 0, it means the error */
			if (type == 0) {
				/*
				 * for naming formatter and perform the check
				 */
				formatParameterizedName(data);

				if (WMUtils.getLogger().isDebugEnabled())
					WMUtils.getLogger()
							.debug(
									"Thread Name [" + Thread.currentThread().getId() + "] ActivityLogEntryTracer:: finish " +
									"trace Adding ERROR : "+
									data.getInvocationParameterAsObject(1).toString()+
									" Message : "+strMessage+ " CORID "+corId);
				
				// Parameter 1 is converted with toString, so a null there throws and is caught
				// below, and nothing is added.
				WmTNRoutingBlameStack.addError(data
						.getInvocationParameterAsObject(1).toString(), strMessage);

			}
		} catch (Exception e) {
			WMUtils.getLogger().error(e.getMessage());
		} 
		
		if (WMUtils.getLogger().isDebugEnabled())
			WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] END:" + 
					"ActivityLogEntryTracer.ITracer_finishTrace() " +
					"COR ID "+corId);
		
	}

	/**
	 * Records nothing; it only logs the probe class, method and correlation id when debug is
	 * enabled.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String corId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
		if (WMUtils.getLogger().isDebugEnabled())
			WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] START:" + 
					"ActivityLogEntryTracer.ITracer_startTrace()  " +
					"Probe Info :"+data.getProbeInformation().getProbeIdentification().getProbeClassName()+
					" Method Info "+data.getProbeInformation().getProbeIdentification().getProbeMethodName()+"" +
					"COR ID "+corId);
	}
	
	/**
	 * No accumulator is created through this factory method; it always returns null.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}
}
