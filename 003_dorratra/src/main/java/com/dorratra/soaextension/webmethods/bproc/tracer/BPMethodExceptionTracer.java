/*
 * Records error metrics and error flags for business-process steps, choosing its action by the
 * probed method's name. A failed invokeWrapper call or a handleServiceError call increments an
 * incident counter named by formatParameterizedName. Each can also note a boundary error when
 * ErrorSnapshotFeatureFactory flags the message. requestFail adds to an "Errors Per Interval"
 * counter unless the name contains UnknownStep. At start, only handleSubprocessDone acts: it
 * stores its fourth argument as the current step id in BPCache.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * BPMethodExceptionTracer
 */
public class BPMethodExceptionTracer extends ASingleInstanceTracerFactory
{
    private static final String kProbeMethod_handleSubprocessDone 	= "handleSubprocessDone";
    private static final String kProbeMethod_requestFail            = "requestFail";
    private static final String kProbeMethod_handleServiceError     = "handleServiceError";
    private static final String kProbeMethod_invokeWrapper          = "invokeWrapper";
    /**
     * Agent used to report unexpected errors from finishTrace.
     */
    private IAgent fAgent;
	/**
	 * Constructor
	 * @param abstractagent IAgent
	 * @param attributelisting Parameter
	 * @param probeIdentification Probe Identification
	 * @param sampleTracedObject Object
	 */
	public BPMethodExceptionTracer(IAgent abstractagent, AttributeListing attributelisting, ProbeIdentification probeIdentification, Object sampleTracedObject) 
	{
		super(abstractagent, attributelisting, probeIdentification, sampleTracedObject);	
        fAgent = abstractagent;
	}
    
    public void ITracer_finishTrace( int tracerIndex, InvocationData invocationData )
    {
        String 						strProbeMethodName = null;       
        DataAccumulatorFactory 		factory = null;
        try
        {
            factory = getDataAccumulatorFactory();
            // The probe method name picks a branch; any other method name records nothing.
            strProbeMethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
            //When a process step fails due to any exception
            if ( strProbeMethodName.equals(kProbeMethod_invokeWrapper))
			{
                WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, invokeWrapper has been invoked");
                // Only calls that ended with an exception are counted.
                if ( invocationData.hasInvocationThrownException() )
                {
                    Throwable error = invocationData.getInvocationThrownException();
                    String errorMessage = error.getMessage();
                    //Construct metric name for incident counter
                    String name = formatParameterizedName(invocationData); //For invokeWrapper method
                    // The boundary error depends on the message check, but the incident counter
                    // below is incremented either way.
                    if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
                    {
                    	getAgent().IAgent_getComponentTracer().noteBoundaryError();
                        WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding Snapshot from invokeWrapper");
                    }
                    factory.getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident(); 
                    WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for invokeWrapper"+name);
                }
            }
			else if ( strProbeMethodName.equals(kProbeMethod_handleServiceError))    
            {
                WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, handleServiceError has been invoked");
                // Parameter 0 must be a Throwable. If it is null, getMessage throws, and the outer
                // handler reports the error.
                Throwable error = (Throwable)invocationData.getInvocationParameterAsObject(0);
                //Construct metric name for Snapshot
                String name = formatParameterizedName(invocationData);
                String errorMessage = error.getMessage();
            	// Here the incident is counted only when the message is flagged, unlike the
            	// invokeWrapper branch.
            	if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
            	{
            		getAgent().IAgent_getComponentTracer().noteBoundaryError();
                    WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding Snapshot from handleServiceError");
                    factory.getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for handleServiceError "+name);
            	}
                
                WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace stopped EPI for handleServiceError "+name);
            }
            else if ( strProbeMethodName.equals("requestFail"))
			{
                //when a step errors without an error snapshot
                WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, requestFail has been invoked");
                String strMetricResourceName = formatParameterizedName(invocationData);
                // Names built from unresolved steps are skipped, so they do not produce an error
                // metric.
                if(!strMetricResourceName.contains("UnknownStep"))
                {   
                    // For example, a resource name "P|S" becomes the metric "P|S:Errors Per
                    // Interval".
                    String EPIMetric = strMetricResourceName + ":" + "Errors Per Interval";
                    factory.safeGetLongIntervalCounterDataAccumulator(EPIMetric).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for requestFail"+EPIMetric);
                }
            }
        }
        catch ( ESEException ese )
        {
            // ESEException is treated as a metric type conflict and raised as an assertion failure
            // instead of going to handleError.
            Assertion.wilyFail( "Metric type conflict" );
        }
        catch (Throwable t) 
        {
        	WMUtils.handleError(fAgent, "ERROR_IN_BPMETHODEXCEPTIONTRACER",t);
		}
    }

     /**
      * Records the step ID passed to <code>handleSubprocessDone</code>
      *
      * @param tracerIndex 
      * @param invocationData InvocationData
      */
     public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
     {
        // This runs outside any try block, so an exception here, such as a non-String fourth
        // argument, leaves startTrace.
        String strProbeMethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
        if ( strProbeMethodName.equals(kProbeMethod_handleSubprocessDone))
        {
           // The fourth argument of handleSubprocessDone overwrites the cached step id.
           BPCache.setStepId((String)invocationData.getInvocationParameterAsObject(3));
        }
     }

	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
    {
		// kNone is returned, so no reentrancy level is applied to this tracer.
		return ReentrancyLevel.kNone;
	}     

	public boolean ITracerFactory_isShutoff() 
	{
		return false;
	}

	
}
