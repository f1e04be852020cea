package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.util.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer tracks the Errors
 *
 * 1. Metric:
 *    - Errors Per Interval
 */
public class JobErrorTracer extends ASingleMetricTracerFactory
{
    /**
     * Signature to use in setting columns
     */
    private static final String TRACER_NAME = "JobErrorTracer";

    /**
     * Constructor
     * @param agent Agent
     * @param parameters Attribute listing
     * @param probeIdentification Probe Info
     * @param sampleTracedObject Traced object
     */
    public JobErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
    {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    /**
     * No data accumulator is used by this tracer.
     * 
     * @return null
     */
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
        // No accumulator is created. Errors are counted through ErrorFeature or a repository from
        // TibcoTracerUtil.
        return null;
    }

    /**
     * Reports an error, once the call ended, when it threw or the probed method is handleError.
     *
     * @param componentIndex The depth on the semantic stack to start tracing
     * @param data Invocation data cursor
     */
    public void ITracer_finishTrace(int componentIndex, InvocationData data)
    {
    	ProbeIdentification probIdentification = data.getProbeInformation().getProbeIdentification();
    	boolean threw = false;
    	boolean handleerror = false;
    	if(data.hasInvocationThrownException()){
    		threw = true;
    	}
    	// The name is compared ignoring case, so "HandleError" also triggers reporting.
    	if(probIdentification.getProbeMethodName().equalsIgnoreCase("handleError")){
    		handleerror = true;
    	}
    	if(threw || handleerror){
    		reportJobError(threw,data);
    	}
    }

    /**
     * Does nothing
     *
     * @param componentIndex The depth on the semantic stack to start tracing
     * @param data Invocation data cursor
     */
    public void ITracer_startTrace(int componentIndex, InvocationData data)
    {
    }
    
    /**
     * The error is the thrown exception, or else the third invocation parameter (index 2). A value
     * there that is not a Throwable throws ClassCastException, and a null one throws
     * NullPointerException at getMessage.
     */
    private void reportJobError(boolean threw,InvocationData data){
    	boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled(); 
    	Throwable error = null;
    	if(threw){
	    	error = data.getInvocationThrownException();
    	}else{
    		error = (Throwable)data.getInvocationParameterAsObject(2);
    	}
    	String component = formatParameterizedResource(data);
    	String format = component+": ";
    	String errorMessage = format+error.getMessage();
    	if(ErrorFeature.evalErrorQualificationForCurrTxn(this.getAgent(), error, errorMessage)){
    		
	        // Snapshot and decoration attach to the element on top of the virtual stack. With an
	        // empty stack both are skipped, but the error is still counted.
	        IStackElement topElement = VirtualStack.peek();
	        if (topElement != null) {
	            ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(data, errorMessage, this.getAgent(), topElement);
	            ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errorMessage, topElement);
	        } 
			// Without a cursor the error is counted in a repository created for this component
			// rather than through ErrorFeature's metric.
			if(data.getCursor()!=null){
				ErrorFeature.incrementErrorMetric(data);
			}else{
				IRepository errorsRepository = TibcoTracerUtil.createErrorsRespository(component, getDataAccumulatorFactory());
				TibcoTracerUtil.updateErrorMetric(errorsRepository,data);
			}
			if(TibcoBWUtils.isMBBSEnabled()){
				// With MBBS enabled, the error is also counted on the frontend element found by
				// correlation id. A missing frontend only logs a warning.
				String correlationId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
				WilyTransactionElement frontendNode = (WilyTransactionElement)TibcoMBBSUtil.getFrontend(correlationId);
				if(frontendNode!=null){
					ErrorFeature.incrementErrorMetric(frontendNode, data);
				}else{
					TibcoBWUtils.getLogger().warn("No Frontend available for BP: "+component+" This is either a spawned process or subprocess of a spawned process.");
				}
			}
			if(isDebugEnabled){
				TibcoBWUtils.getLogger().debug(TRACER_NAME+errorMessage);
			}
    	}
    	else{
    		TibcoBWUtils.getLogger().debug("Error metric/snapshot qualification failed for   " + errorMessage);
    	}	
    }
}
