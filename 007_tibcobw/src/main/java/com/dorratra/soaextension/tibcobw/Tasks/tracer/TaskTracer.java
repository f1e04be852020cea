/*
 * Records errors from task invocations at finish time: an invocation counts when it threw, or when
 * the probed method is named handleError, in which case the Throwable is read from its third
 * argument. The error message is built from the formatted resource name and flagged to the agent's
 * error snapshot feature. It is counted in a per-interval metric when "showMetric" is true, and
 * always written to the debug log.
 */
package com.dorratra.soaextension.tibcobw.Tasks.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Error-only tracer. No accumulator is created per metric name, all work happens at finish, and
 * start does nothing.
 */
public class TaskTracer extends ASingleMetricTracerFactory implements KConstants {

	private static final String tracerName = "TaskTracer";
	private boolean showMetric = false;
	
	public TaskTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probIdentification, Object sampleCrossedObject) {
		super(agent, parameters, probIdentification, sampleCrossedObject);
	}

	@Override
	protected final IDataAccumulator createDataAccumulator(
			String formattedMetricName) {
		return null;
	}

	@Override
	public void ITracer_startTrace(int idx, InvocationData invocationdata) {

	}

	@Override
	public void ITracer_finishTrace(int idx, InvocationData invocationdata) 
	{
		String Metricname = null;
		ProbeIdentification probIdentification = invocationdata.getProbeInformation().getProbeIdentification();		
		boolean threw = false;
		boolean handleerror=false;
		if(invocationdata.hasInvocationThrownException())
			threw = true;
		if(probIdentification.getProbeMethodName().equalsIgnoreCase("handleError"))
			handleerror=true;
		
		if(threw || handleerror)
		{
			Throwable error=null;
		if(threw)
			error=invocationdata.getInvocationThrownException();
		else 
			error=(Throwable)invocationdata.getInvocationParameterAsObject(2);
		String component = formatParameterizedResource(invocationdata);
		String errorMessage = component + ": " + error.getMessage();
		// For a component "Proc|Send" and message "timeout" this yields the message "Proc|Send:
		// timeout" and the metric "Proc|Send:Errors Per Interval".
		Metricname=component +":"+ "Errors Per Interval";
		
		// A true result from the snapshot feature marks a boundary error on the agent's component
		// tracer.
		if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
		{
			getAgent().IAgent_getComponentTracer().noteBoundaryError();
		}
			try 
			{
				String param = getParameter("showMetric");
				if (param != null) {
					showMetric = Boolean.parseBoolean(param);
				}	
				if(showMetric){
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname)
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
				// The log line joins tracer name and message without a separator, e.g.
				// "TaskTracerProc|Send: timeout".
				TibcoBWUtils.getLogger().debug(tracerName + errorMessage);
			}
			catch (ESEException e) {
				Assertion.wilyFail("Metric type conflict" + e.getMessage());
			}
		
		}
	}
}
