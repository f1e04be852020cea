/*
 * Traces each business-process step as a blame point and posts a response time and a per-interval
 * count when the step ends. startTrace first stores the wall-clock start and opens the blame
 * point. It then updates shared BPCache state. It records whether the original step id is a
 * sub-process end. It records the process start time when the process-started flag is set, then
 * clears that flag. For intermediate steps (PRESUB_, PRETDE_, _Start) it caches a start time under
 * the step id. When the blame point ends, doOnEndTrace calls postStepLevelMetrics, then lowers the
 * concurrent-invocation counters and optionally records the stall parent. Everywhere here, a
 * step's start time is taken from a Date in argument 0 when present, else from the wall-clock
 * start.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

//by definition, represents a blame stack element
public class BPStepTracer extends BlamePointTracer {
	
	/**
	 * Used only when reporting errors through WMUtils.handleError.
	 */
	private IAgent fAgent;
	/**
	 * Read from the "dostalls" parameter, default true. It decides whether doOnEndTrace registers
	 * the stall parent.
	 */
	private boolean fShouldDoStalls;
	private static final String kShouldDoStallsKey = "dostalls";

	public BPStepTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
		fShouldDoStalls = calculateBooleanParameter(kShouldDoStallsKey, true);
	}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Only logs the component; finishing is left to BlamePointTracer as is.
		String component = data.getComponentNameAt(tracerIndex); 
		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() component="+component);
	    super.ITracer_finishTrace(tracerIndex, data);
	}

	

	/**
	 * Posts the response time and per-interval count of a finished step.
	 * @param tracerIndex
	 * @param data
	 * @param start
	 */
	private void postStepLevelMetrics(int tracerIndex, InvocationData data, WilyTransactionElement start) {
		try {
			String component = data.getComponentNameAt(tracerIndex); 
			WMUtils.getLogger().debug("BPStepTracer:postStepLevelMetrics::component:"+component);
			// Intermediate steps post nothing when they end. Their start time was cached at
			// startTrace for timing later steps.
			if(!BPCache.isIntermediateStep()){
				Object sdaObj = data.getInvocationObject();
				// The step definition is read from the private field sdef of the traced object,
				// and its getSubEnd result tells whether this is a sub-process end step. A null
				// result fails the Boolean unboxing and is caught below.
				Field sdeffield = sdaObj.getClass().getDeclaredField("sdef"); 	//weird webMethods naming !
				sdeffield.setAccessible(true);
				Object sdefObj = sdeffield.get(sdaObj);
				Method getSubEndMethod = sdefObj.getClass().getMethod("getSubEnd"); 
				boolean isSubEnd= false;
				isSubEnd = (Boolean) getSubEndMethod.invoke(sdefObj);

				// An ordinary step, whose source is not intermediate and which is not a
				// sub-process end, is timed from its own start.
				if(!BPCache.isSrcIntermediate() && !isSubEnd) {
					long startTime = 0;
					if (data.getInvocationParameterCount()> 0)
					{
						//using start time-step execute start time
						Date startDate = (Date) data.getInvocationParameterAsObject(0);
						
						if (startDate!= null) {
							startTime = startDate.getTime(); 
							WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:startDate(execute start time)"+startTime);
						}
						else {
							startTime = data.getWallClockStartTime(); //falls back to the blame stack start time
							WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
						}
					}
					else
					{
						startTime = data.getWallClockStartTime(); //falls back to the blame stack start time
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
					}
					long endTime = data.getWallClockFinishTime();
					// Example: a start Date of 1000 and a wall-clock finish of 1250 give 250,
					// which goes to the timer repository. The per-interval repository is increased
					// by one.
					long avgResponseTime = endTime-startTime;
					IRepository rep = start.getTimerRepository();
					// Each repository may be missing on the start blame point; a missing one is
					// skipped.
					if(null != rep)
						rep.update(getUpdater(),avgResponseTime, startTime, endTime);	//avgReponseTime
					rep = start.getPerIntervalRepository();
					if(null!=rep)
						rep.update(getIncreaser(),0,startTime, endTime);
					WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:normal step responseTime "+avgResponseTime);	
				}
				else{
					// A step following an intermediate source, or a sub-process end step, is
					// posted only inside a run step. Outside one, nothing is posted.
					if (BPCache.isRunStep()) { //for all steps within the run Step, timed from the cached step start time
						// The cache key is the current step id, the same key
						// setInterStepStartTimeToCache writes under.
						String key = BPCache.getStepsId();
						Long stepStartTime = (Long) BPCache.get(key);
						long avgResponseTime = 0;
						long endTime = data.getWallClockFinishTime();
						long startTime = 0;
						// A missing, zero or negative cached value leaves avgResponseTime at 0,
						// which triggers the fallback below.
						if (stepStartTime != null && stepStartTime > 0) {
							startTime = stepStartTime;
							avgResponseTime = endTime-startTime;
						}
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:stepStartTime "+stepStartTime);
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:avgResponseTime "+avgResponseTime);

						// Example: no cached start, or a cached start equal to the end time, gives
						// 0. The step is then timed from the blame stack start instead.
						if	(avgResponseTime==0L) {
							// 19 is the length of "Business Processes|", so the log shows the part
							// of the component name that follows it.
							WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace(): Intermediate step start time is not found for:"+component.substring(component.indexOf ("Business Processes|") + 19));
							//no cached intermediate step start time, use the blame stack start time
							startTime = data.getWallClockStartTime();
							avgResponseTime = endTime - startTime;
						}
						else if (avgResponseTime < 0) {
							WMUtils.getLogger().error("Intermediate step start time is manipulated for:"+component.substring(component.indexOf ("Business Processes|") + 19));
							startTime = data.getWallClockStartTime(); //manipulated the start time
							avgResponseTime = endTime - startTime;
						}
						IRepository rep = start.getTimerRepository();
						if(null != rep)
							rep.update(getUpdater(),avgResponseTime, startTime, endTime);
						rep = start.getPerIntervalRepository();
						if(null!=rep)
							rep.update(getIncreaser(),0,startTime, endTime);
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:aggregated avgResponseTime "+avgResponseTime);
					}//end of runstep==true
				}//end of inter or subend step
			} //end of intermediate step
		} catch( Throwable t )
		{
			// Errors are reported and not thrown, so a failed reflective lookup only loses this
			// step's metrics.
			WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER_FT_POST_STEP_METRICS", t);
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// The wall-clock start is stored before the blame point opens, so the fallbacks here
			// and at end time have a value to read.
			data.storeWallClockStartTime();
			super.doStartBlamePointTrace(tracerIndex, data);

			String oriSid = null;
			String sid = null;			
			// The original step id decides which kind of step this is. The current step id is the
			// key for the cached start time.
			oriSid = BPCache.getOriStepID();
			sid = BPCache.getStepsId();
			//adding subprocess end to pmap.
			BPCache.setSpEnd(isSubPrcsEndStep(oriSid));

			// The process-started flag is read as a nullable Boolean. Only the first step after it
			// was set records the process start time, because the flag is cleared right after.
			Boolean procStarted = BPCache.isProcessStarted();
			if(procStarted != null && procStarted==true)
				setProcessStartTimetoCache(data);
			
			BPCache.setProcessStarted(false);//to count interstep clocktimes of further steps
			  
			// The shared intermediate flag is set on every step, true or false.
			// postStepLevelMetrics reads it when the step ends.
			if ( isinterstep(oriSid)) {
				setInterStepStartTimeToCache(data, sid);
			}
			else {
				BPCache.setIntermediateStep(false);
			}
		}catch(Throwable t )
		{
			WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER", t);
			System.out.println(t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * Marks the current step as intermediate and caches its start time under sid. A later run-step
	 * step reads that key in postStepLevelMetrics.
	 */
	private void setInterStepStartTimeToCache(InvocationData data, String sid) {
		WMUtils.getLogger().debug("BPStepTracer.ITracer_startTrace() setting intermediate step to true");
		BPCache.setIntermediateStep(true); 
		long startTime = 0;
		if (data.getInvocationParameterCount()> 0)
		{
			//using start time-step execute start time
		    Date startTimeD = (Date) data.getInvocationParameterAsObject(0);
		    if (startTimeD != null)
		        startTime = startTimeD.getTime();
		    else
		        startTime = data.getWallClockStartTime();
		}
		else
		{
		    startTime = data.getWallClockStartTime();
		}
		BPCache.put(sid, startTime); //stores step start time
		WMUtils.getLogger().debug("BPStepTracer.startTrace() Storing start time of interstep " + data.getWallClockStartTime()+ "to Cache");
	}

	
	/**
	 * Uses the same rule as the other start-time lookups: argument 0's Date if present, else the
	 * wall-clock start.
	 */
	private void setProcessStartTimetoCache(InvocationData data) {
		long startTime=0;
		if (data.getInvocationParameterCount()> 0)
		{
			//using start time-step execute start time
			Date startDate = (Date) data.getInvocationParameterAsObject(0);
			if (startDate!= null)  
				startTime = startDate.getTime(); 
			else 
				startTime = data.getWallClockStartTime(); 
		}
		else
		{
			startTime = data.getWallClockStartTime(); 
		}
		BPCache.setProcessStartTime(startTime);
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	/**
	 * Matches the markers anywhere in the name. Example: "PRESUB_Order" and "Main_Start" are
	 * intermediate; "Main_End" is not. A null name throws.
	 */
	public static boolean isinterstep(String stepname) {
		boolean interstep = false;
		if(stepname.contains("PRESUB_")) {//pre-steps of a sub-process
			interstep = true;
		}
		else if(stepname.contains("PRETDE_")){//pre-steps of a DoInterval
			interstep = true;
		}
		else if(stepname.contains("_Start")) {//process start steps
			interstep = true;
		}
		return interstep;
	}
	/**
	 * Only a suffix counts. Example: "Sub_End" gives true, "Sub_Ended" gives false.
	 */
	public static boolean isSubPrcsEndStep(String stepname) {

		boolean spend = false;
		if(stepname.endsWith("_End")) {//sub-process end steps
			spend = true;
		}
		return spend;
	}
    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
        // The stack element is used as InvocationData and marked finished before any metrics are
        // posted.
        InvocationData data = (InvocationData)elementData;
        data.setFinished(true);
        if ( (Object) element instanceof WilyTransactionElement )
        {
            data.getWallClockStartTime();
            long endTime = data.getWallClockFinishTime();
            WilyTransactionElement we = (WilyTransactionElement)(Object)element;
            // Timer, per-interval and concurrency repositories live on the blame point element
            // created at start, so they are fetched through it.
            WilyTransactionElement start = (WilyTransactionElement)(Object) we.getStartTraceBlamePoint();
            postStepLevelMetrics(tracerIndex,data,start);
            // Either the single counter is lowered, or, when it is null, each non-null counter in
            // the array is lowered, all at the end time.
            ICounterRepository cin = start.getConcurrentInvocations();
            if (cin == null)
            {
                ICounterRepository[] repArray = start.getConcurrentInvocationsRepositoryAsArray();
                for (int i = 0; i < repArray.length; ++i)
                {
                    if (repArray[i] != null)
                        repArray[i].decrease( endTime );
                }
            }
            else
            {
                cin.decrease( endTime );
            }
        }
 
        // Stall handling can be turned off with the "dostalls" parameter.
        if ( fShouldDoStalls )
        {
            StallFeatureBase.putValidParentInStallPoint( elementData );
        }
    }
	/**
	 * Returns false for downstream errors, as the next method does for downstream stalls.
	 */
	@Override
    protected boolean subscribeToDownstreamErrors()
    {
        return false;
    }

    @Override
    protected boolean subscribeToDownstreamStalls()
    {
        return false;
    }
}
