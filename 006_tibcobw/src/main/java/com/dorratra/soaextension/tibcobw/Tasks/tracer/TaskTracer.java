/*
 * Reports task errors only when a trace finishes; the start and end hooks do nothing and no
 * repository is supplied. An error counts when the invocation threw or when the probed method is
 * named handleError, ignoring case. The message has the form "component: error message". When the
 * data has a cursor, an error snapshot is sent and the transactions are decorated. If "showMetric"
 * is set, an error metric is also counted, through ErrorFeature when a cursor exists and otherwise
 * through a repository built for the component.
 */
package com.dorratra.soaextension.tibcobw.Tasks.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * TaskTracer
 * 
 * Reports errors thrown or handled by bwactivity tasks
 * 
 *
 */
public class TaskTracer extends ASingleMetricTracerFactory {
	
	private static final String TRACER_NAME = "TaskTracer";
	private boolean	showMetric = false;

	public TaskTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);		
	}		

	/**
	 * No repository is supplied, because errors are reported from ITracer_finishTrace instead.
	 */
	@Override
	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) { 
		return null;
	}	
		
	@Override
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {		
	}

	@Override
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
	}		
	
	/**
	 * All reporting happens here, once the call ended, and start does nothing. An error is reported
	 * when the invocation threw or when the probed method is handleError.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {		
		    
		ProbeIdentification probIdentification = data.getProbeInformation().getProbeIdentification();	
		
		boolean threw = false;
		boolean handleerror = false;
		
		if ( data.hasInvocationThrownException()) 
			threw = true;
		
		if (probIdentification.getProbeMethodName().equalsIgnoreCase("handleError"))
			handleerror= true;
	
		if ( threw || handleerror) 			
			ifThrewAndHandleError(threw,data);
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {		              
		return; 
    }
	
	/**
	 * Called only when threw or handleerror is true; a thrown exception takes precedence over the
	 * handleError parameter.
	 */
	private void ifThrewAndHandleError(boolean threw, InvocationData data){
		Throwable error = null;
		
		if (threw)
			error = data.getInvocationThrownException();
		else
			error = (Throwable) data.getInvocationParameterAsObject(2);
		
		String component = formatParameterizedResource(data);
						
		String errorMessage = component+": "+error.getMessage();
		
		// Snapshot and decoration need a cursor; without one, only the metric branch below can
		// record the error.
		if (data.getCursor() != null) {		
			ErrorFeature.constructAndSendErrorSnapshotToServer(data,errorMessage, getAgent());
			ErrorFeature.decorateTransactionsWithError(data, errorMessage);			

		}
		
		// The parameter is read again on every error; when it is absent, the field keeps its
		// earlier value, false by default.
		String param = getParameter("showMetric"); 
        
        if (param!= null)  //it may not be included in PBL
        	showMetric =  Boolean.parseBoolean(param); 
        
		if (showMetric) {		
			if (data.getCursor() != null) 				     
				ErrorFeature.incrementErrorMetric(data);			
			else {				
				// A repository for the component is created on each error here and then updated
				// with this invocation.
				IRepository errorsRepository = TibcoTracerUtil.createErrorsRespository(component,getDataAccumulatorFactory());			
				TibcoTracerUtil.updateErrorMetric(errorsRepository, data);					
			}
		}
		
		// TRACER_NAME is joined with no separator, so component "X" and message "boom" log as
		// "TaskTracerX: boom".
		TibcoBWUtils.getLogger().debug(TRACER_NAME+errorMessage);
	}
}
