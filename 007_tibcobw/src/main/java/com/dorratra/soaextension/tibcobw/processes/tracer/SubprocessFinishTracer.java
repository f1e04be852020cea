/*
 * Times each subprocess invocation and records its response metrics when the subprocess finishes.
 * startTrace registers the component with the component tracer and stores its name in the
 * invocation slot. finishTrace reads that name back and uses it as the key into a map held in the
 * job object's reflected field. That map entry holds the start time written by
 * SubprocessStartTracer, and finishTrace consumes it to record response time, responses per
 * interval and the concurrent-invocation decrement. Both tracers must therefore produce the same
 * component name for the same job.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.util.HashMap;

public class SubprocessFinishTracer extends ATibcoSingleInstanceTracer
		implements KConstants 
	{

	/**
	 * Prefix for log lines and for the wrapped exceptions raised by the map helpers.
	 */
	private static final String TracerName = "JobCourierTracer: ";

	
	/**
	 * Writes the map back into the job's field. Any reflection failure is rethrown as
	 * TibcoPPException, keeping only the message.
	 */
	private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException
	{
		try
		{
			Field f_Job_M = TibcoReflectionCache.getF_Job_M(createdJobObject);
			
			f_Job_M.set(createdJobObject, variablesMap);
		}
		catch (Exception e)
		{
			throw new TibcoPPException(TracerName, e.getMessage());
		}
	}
	
	/**
	 * Returns the map held in the job's field, or null if the field is empty. A value that is not
	 * a HashMap fails the cast, and that failure is wrapped like any reflection error.
	 */
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException
	{
		HashMap variablesMap = null;

		try
		{
			Field f_Job_M = TibcoReflectionCache.getF_Job_M(createdJobObject);
			
			variablesMap = (HashMap)f_Job_M.get(createdJobObject);
		}
		catch (Exception e)
		{
			throw new TibcoPPException(TracerName, e.getMessage());
		}

		return variablesMap;
	}

	
	public SubprocessFinishTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probespecification, Object objectParametersForTracer) {
		super(agent, parameters, probespecification, objectParametersForTracer);
	}


	/**
	 * Ends timing for one subprocess invocation. Nothing is recorded unless the job's map still
	 * holds a start time under this component name.
	 */
	@Override
	public void ITracer_finishTrace(int invocationdataindex,InvocationData invocationdata) {

		// This is the name that startTrace stored at the same index.
		String component = invocationdata.getComponentNameAt(invocationdataindex);
		
		if (component != null)
		{
			getComponentTracer().removeComponent(component);
		}
		
		// The job object is the probed call's first argument, so it must be the same job the start
		// tracer wrote to.
		Object createdJob = invocationdata.getInvocationParameterAsObject(0);
		
		HashMap variablesMap = null;
		
		// A failure to read the job's map is logged below, and finish then records no metric.
		try {
			variablesMap = getJobHashMap(createdJob);
			
			// With no entry, for example when the start probe never fired for this job, no metric
			// is recorded and the counter is not decremented.
			if ((variablesMap != null) && (variablesMap.containsKey(component)))
			{
				String startTimeText = (String)variablesMap.get(component);
				
				// The entry is removed so the next invocation on the same job can store a fresh
				// start time.
				variablesMap.remove(component);
				
				try {
					// If the write-back fails, the error is only logged and the metrics below are
					// still recorded.
					setJobHashMap(createdJob, variablesMap);
				} catch (TibcoPPException e) {
					TibcoBWUtils.getLogger().error(TracerName + e.getMessage());
				}
				
				long start = Long.valueOf(startTimeText).longValue();
				// Example: a stored "1000" finished at 1250 records 250 ms.
				long elapsed_time = System.currentTimeMillis() - start;
				
				//add Metric information
				ILongAggregatingDataAccumulator timerAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(component + ":Average Response Time (ms)");
				timerAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(elapsed_time);
			
				ILongIntervalCounterDataAccumulator accumIntervalCnt = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval");
				// A shut-off accumulator is skipped rather than incremented.
				if (!accumIntervalCnt.IDataAccumulator_isShutOff())
				{
					accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			
				// This balances the increment made when the start time was stored.
				IIntegerFluctuatingCounterDataAccumulator ciCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
				if (ciCounter != null)
				{
					ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}
			}
		} catch (TibcoPPException e) {
			TibcoBWUtils.getLogger().error(TracerName + e.getMessage());
		}
	}

/**
 * Counts an error against the component and, when MBBS is enabled, against the frontend found for
 * the current correlation ID. The thrown object is cast to Exception, so any other Throwable fails
 * the cast.
 */
private void addErrorCount(Object thrown, InvocationData data, int tracerindex){

    Exception e=((Exception)thrown);
    String errorMessage=e.getMessage();
    
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    
    // The boundary error is noted only when the error message is flagged as occurring in the
    // managed application. The per-interval count below runs either way.
    if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
    {
    	getAgent().IAgent_getComponentTracer().noteBoundaryError();
    	
        if (isDebugEnabled) 
        {
        	TibcoBWUtils.getLogger().debug(TracerName + errorMessage);
        }
    }

          try {
			// String.valueOf turns a null component name into "null:Errors Per Interval".
			String Metricname = new StringBuilder(String.valueOf(data.getComponentNameAt(tracerindex))).append(":").append("Errors Per Interval").toString();
			
			if (Metricname!=null){
							
				// This is the non-safe lookup. A metric type conflict surfaces as ESEException,
				// which is handled by the assertion at the end.
				ILongIntervalCounterDataAccumulator carried=	getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname);
				carried.ILongIntervalCounterDataAccumulator_addSingleIncident();

				if (TibcoBWUtils.isMBBSEnabled()) {
			        String correlationId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			        MultiBoundaryBlameStackFeature blameStackFeature = (MultiBoundaryBlameStackFeature) MultiBoundaryBlameStackFeature.instance.get();
			        String frontend = blameStackFeature.getCollector().getFrontend(correlationId);
			        // Without a frontend for this correlation ID, only the component counter is
			        // incremented and the gap is logged.
			        if (frontend != null) {
			              // Add the error
			    		StringBuilder sbFrontend = new StringBuilder();
			    		
			    		sbFrontend.append(frontend);
			    		sbFrontend.append(":");
			    		sbFrontend.append("Errors Per Interval");
			    		
			              getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(sbFrontend.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			        } else {
			              TibcoBWUtils.getLogger().error("No Frontend available for SubProcess: "+data.getComponentNameAt(tracerindex));
			        }
			  }
	         
	            
			}
	} catch (ESEException e1) {
		Assertion.wilyFail(new StringBuilder("Metric type conflict").append(e1.getMessage()).toString());
	}        
            
          
}
	
	/**
	 * Registers the component and stores its formatted name at the invocation index for
	 * finishTrace.
	 */
	@Override
	public void ITracer_startTrace(final int invocationindex,final InvocationData invocationdata){
		String component = formatParameterizedName(invocationdata);
		invocationdata.setComponentNameAt(component, invocationindex);
		
		// Get the sub process name from Invocation Data.
		String businessProcessName = (String)invocationdata.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
		
		// If sub process name is non-null and the length is greater than zero, 
		// add it as business txn name. 
		if (businessProcessName != null && businessProcessName.length() > 0){
			
			// A non-empty subprocess name is attached under the "businessprocess" attribute.
			// Otherwise the component is added bare and the missing name is logged.
			getComponentTracer().addComponent(component, "businessprocess", businessProcessName);
			
		} else {
			
			getComponentTracer().addComponent(component);
			
			TibcoBWUtils.getLogger().error("SubprocessFinishTracer:ITracer_startTrace, SubProcessName is either null or empty : " + businessProcessName);
		}
	}
}
