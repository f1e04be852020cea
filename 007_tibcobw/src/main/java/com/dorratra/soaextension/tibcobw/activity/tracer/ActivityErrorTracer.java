/*
 * On each traced invocation that ends with an exception, ITracer_finishTrace builds a name from
 * the formatted parameterized resource and passes the message to the error snapshot feature. It
 * then adds one incident to a per-interval counter for that resource. ITracer_startTrace does
 * nothing, so all the work happens when the call finishes.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * 
 * Activity Group Tracer to show Errors per Interval. Each thrown exception is counted
 * under the formatted resource name.
 * 
 */
public class ActivityErrorTracer extends ASingleMetricTracerFactory {

	private static final String tracerName = "ActivityErrorTracer";
	
	public ActivityErrorTracer(IAgent agent, AttributeListing attList, ProbeIdentification probeInfo,
			Object traceTarget)
	{
		super(agent, attList, probeInfo, traceTarget);
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String dataAccumulatorName) {
		// This returns null; the counter is instead fetched by name from the data accumulator
		// factory in ITracer_finishTrace.
		return null;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invData)
	{
		if (invData.hasInvocationThrownException()) {
			Throwable t = invData.getInvocationThrownException();
			// we dont add the messasge into the metric as this is too fine grained metriccreation
			String ApplicationName = formatParameterizedResource(invData);
			// The value carries the exception message but the counter name does not, so there is
			// one counter per resource. For example, resource "App1" and message "timeout" give
			// "App1: timeout" and "App1:Errors Per Interval".
			String MetricValue = ApplicationName+": "+t.getMessage();
			String Metricname = ApplicationName+":"+"Errors Per Interval";
			// The component tracer records a boundary error only when
			// flagErrorInManagedApplication returns true; the counter below is incremented either
			// way.
			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(MetricValue)) {
				getAgent().IAgent_getComponentTracer().noteBoundaryError();
			}
			try {
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
				TibcoBWUtils.getLogger().debug(tracerName+MetricValue);
			} catch (ESEException e) {
				// An ESEException from the counter lookup is reported through the assertion with
				// its message appended and is not rethrown, so ITracer_finishTrace still returns
				// normally.
				Assertion.wilyFail("Metric type conflict"+e.getMessage());
			}
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invData)
	{
	}
	
}
