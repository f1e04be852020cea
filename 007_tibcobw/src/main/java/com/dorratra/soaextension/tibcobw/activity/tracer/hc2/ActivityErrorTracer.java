/*
 * Reports exceptions thrown by a traced activity invocation as an error snapshot, transaction
 * decoration and an error metric. Invocations that return normally are ignored at finish, and
 * start does nothing.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * Used to to track invocation exeptions during individual Activities running in transaction context.
 */
public class ActivityErrorTracer extends ASingleMetricTracerFactory
{
	private static final String tracerName = "ActivityErrorTracer";

	public ActivityErrorTracer(IAgent agent, AttributeListing definingListing, ProbeIdentification probe, Object parentTraceFactory)
	{
		super(agent, definingListing, probe, parentTraceFactory);
	}

	protected IDataAccumulator createDataAccumulator(String path)
	{
		// No accumulator is created here; error counts go through ErrorFeature or the repository
		// built in finish.
		return null;
	}

	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
	}

	public void ITracer_finishTrace(int index, InvocationData invocationData)
	{
		if (!invocationData.hasInvocationThrownException())
			return;
		
		Throwable exception = invocationData.getInvocationThrownException();
		String callinfo = this.formatParameterizedResource(invocationData);
		// The message is the formatted resource, a colon, and the exception message, e.g.
		// "Orders/Submit: timeout".
		String errorMessage = callinfo + ": " + exception.getMessage();

		// This should construct an error snapshot and sends it to the server
		ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, errorMessage, getAgent());
		ErrorFeature.decorateTransactionsWithError(invocationData, errorMessage);

		// Without a cursor the generic error metric is incremented; with one, a repository keyed
		// by the call info records the error instead.
		if (invocationData.getCursor() == null) {
			ErrorFeature.incrementErrorMetric(invocationData);
		} else {
			IRepository errorsRepository = TibcoTracerUtil.createErrorsRespository(callinfo, this.getDataAccumulatorFactory());
			TibcoTracerUtil.updateErrorMetric(errorsRepository, invocationData);
		}
		// tracerName is prepended with no separator.
		TibcoBWUtils.getLogger().debug(tracerName + errorMessage);
	}
}
