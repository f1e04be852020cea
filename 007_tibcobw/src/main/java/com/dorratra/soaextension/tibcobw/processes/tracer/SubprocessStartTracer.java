/*
 * Stores the start time of a subprocess invocation on its job object so SubprocessFinishTracer can
 * measure elapsed time. finishTrace writes the current time as a string into the job's reflected
 * map, keyed by the formatted component name. It also increments the concurrent-invocation
 * counter, but only when no entry exists yet. startTrace only registers the component, so the
 * recorded time is taken at the end of the start probe.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.HashMap;

public class SubprocessStartTracer extends ATibcoSingleInstanceTracer {

	private static final String TracerName = "SubprocessStartTracer: ";
	
	/**
	 * Returns the job's map, or null when the field is empty. Every reflection failure is wrapped
	 * as TibcoPPException.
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

	/**
	 * Stores the map into the job's field, wrapping reflection failures the same way.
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
	
	
	public SubprocessStartTracer(IAgent iagent, AttributeListing parameters, ProbeIdentification probespecification, Object objectParametersForTracer) {
		super(iagent, parameters, probespecification, objectParametersForTracer);
	}
	
	/**
	 * The end of the start probe is where the start time is recorded.
	 */
	@Override
	public void ITracer_finishTrace(final int invocationindex,final InvocationData data) {
		
		try
		{
			String component = formatParameterizedName(data);
			
			if (component != null)
			{
				getComponentTracer().removeComponent(component);
			}
			
			data.setComponentNameAt(component, invocationindex);
			
			// The job is the probed object here, but the finish tracer reads it from its first
			// argument. Both must refer to the same job for the entry to be found.
			Object createdJobObject = data.getInvocationObject();
			
			HashMap variablesMap = getJobHashMap(createdJobObject); 
			
			if (variablesMap == null)
			{
				// A job without a map gets a new one, which is attached by the write below.
				variablesMap = new HashMap();
			}
			
			// record the start time only once per component on this job
			if (!variablesMap.containsKey(component))
			{
				long startTime = System.currentTimeMillis();

				// The time is stored as a decimal string, which the finish tracer parses back with
				// Long.valueOf.
				variablesMap.put(component, String.valueOf(startTime));
				
				// When the map already existed, put changed it in place through the shared
				// reference. The write matters for a newly created map.
				setJobHashMap(createdJobObject, variablesMap);
				
				IIntegerFluctuatingCounterDataAccumulator ciCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
				// If the write above throws, control jumps to the catch and this increment is
				// skipped.
				ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
			}
		}
		catch (TibcoPPException e)
		{
			// Reflection errors are passed to the shared error handler together with the agent.
			TibcoBWUtils.handleError(getAgent(), TracerName, e);
		}
	}
	
	  /**
	   * This does not store the name at the invocation index. finishTrace recomputes it with
	   * formatParameterizedName.
	   */
	  @Override
	  public void ITracer_startTrace(final int invocationindex,final InvocationData invocationdata) {
		  String component = formatParameterizedName(invocationdata);
		
		// Get the sub process name from Invocation Data.
			String businessProcessName = (String)invocationdata.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
		
		// If sub process name is non-null and the length is greater than zero, 
		// add it as business txn name. 
			if (businessProcessName != null && businessProcessName.length() > 0){
			
				getComponentTracer().addComponent(component, "businessprocess", businessProcessName);
			
			} else {
			
				getComponentTracer().addComponent(component);
			
				TibcoBWUtils.getLogger().error("SubprocessStartTracer:ITracer_startTrace, SubProcessName is either null or empty : " + businessProcessName);
			}
	  }

}
