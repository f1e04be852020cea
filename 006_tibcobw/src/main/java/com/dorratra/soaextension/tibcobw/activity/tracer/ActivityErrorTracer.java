/*
 * Reports a traced TIBCO BW activity call that ended with an exception. On finish it builds a
 * "component: message" text, sends an error snapshot with it, marks the running transactions with
 * it and counts the error. The start hook does nothing, so all the work happens in
 * ITracer_finishTrace.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

public class ActivityErrorTracer extends ASingleMetricTracerFactory {
	
	private static final String TRACER_NAME = "ActivityErrorTracer";

	public ActivityErrorTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentifier, Object conf) {
		super(agent, parameters, probeIdentifier, conf);
	}

	protected IDataAccumulator createDataAccumulator(String arg0) {
		return null;
	}

	/**
	 * Calls that ended normally are ignored. For example, a formatted resource "X" and an
	 * exception message "timeout" give the text "X: timeout", and that one text is used for the
	 * snapshot, the transaction decoration and the debug log.
	 */
	public void ITracer_finishTrace(int arg0, InvocationData invocation) {
		if (invocation.hasInvocationThrownException()) {			
			
			Throwable error = invocation.getInvocationThrownException();
			String component = formatParameterizedResource(invocation);
			String errorTypeAndMessage = component + ": " + error.getMessage();
			ErrorFeature.constructAndSendErrorSnapshotToServer(invocation, errorTypeAndMessage, getAgent());
			ErrorFeature.decorateTransactionsWithError(invocation, errorTypeAndMessage);
			
			// Without a cursor, the agent's generic error metric is incremented. With a cursor, an
			// errors repository is built for the formatted component from the data accumulator
			// factory and updated instead, so the count is kept per component.
			if (invocation.getCursor() == null){
				ErrorFeature.incrementErrorMetric(invocation);
			} else {
				IRepository repository = TibcoTracerUtil
				.createErrorsRespository(component,
						getDataAccumulatorFactory());
				TibcoTracerUtil.updateErrorMetric(repository, invocation);
			}
			TibcoBWUtils.getLogger().debug(TRACER_NAME + errorTypeAndMessage);
		}
	}

	public void ITracer_startTrace(int arg0, InvocationData arg1) {
	}

}
