/*
 * Error-only task tracer for the hc2 model: start does nothing, no accumulator is created, and
 * finish acts only when the invocation threw or the probed method is handleError, whose third
 * argument supplies the Throwable. With a transaction cursor present, it sends an error snapshot
 * and tags the transactions with the message. When "showMetric" is true it also increments an
 * error metric, through ErrorFeature when there is a cursor or through a per-component errors
 * repository when there is none.
 */
package com.dorratra.soaextension.tibcobw.Tasks.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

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
		// With component "Proc|Send" and message "timeout" the text is "Proc|Send: timeout".
		String errorMessage = component + ": " + error.getMessage();			
		// The snapshot and the transaction decoration both need a cursor, so invocations outside a
		// tracked transaction skip them.
		if(invocationdata.getCursor() != null) {
			ErrorFeature.constructAndSendErrorSnapshotToServer(invocationdata, errorMessage, getAgent());
			ErrorFeature.decorateTransactionsWithError(invocationdata, errorMessage);
		}			
		// Re-read on each error; an absent parameter leaves the last value set, initially false.
		String param = getParameter("showMetric");
		if (param != null) {
			showMetric = Boolean.parseBoolean(param);
		}	
		if(showMetric){	
			if(invocationdata.getCursor() != null){
				ErrorFeature.incrementErrorMetric(invocationdata);
			}
			else{
				// Without a cursor, the error count goes to a repository created for this
				// component name through the tracer's data accumulator factory.
				IRepository errorsRepository = TibcoTracerUtil.createErrorsRespository(component, getDataAccumulatorFactory());
				TibcoTracerUtil.updateErrorMetric(errorsRepository,invocationdata);				
			}			
		}				
		TibcoBWUtils.getLogger().debug(tracerName + errorMessage);		
		}
	}
}
