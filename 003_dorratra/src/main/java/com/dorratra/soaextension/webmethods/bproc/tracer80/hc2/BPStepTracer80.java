package com.dorratra.soaextension.webmethods.bproc.tracer80.hc2;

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

import java.util.Date;

/**
 * Completes measurement of business process steps (i.e. an activity,
 * sub-process or TDE)
 */
public class BPStepTracer80 extends BlamePointTracer {

	/** string constant to build configuration parameter to decide whether to perform stall analysis or not */
	private static final String kShouldDoStallsKey = "dostalls";

	private IAgent fAgent;
	private boolean fShouldDoStalls;

	/**
	 * The "dostalls" parameter defaults to true; it only decides whether doOnEndTrace registers
	 * the element with the stall feature.
	 */
	public BPStepTracer80(IAgent agent, AttributeListing parameters, 
			ProbeIdentification probe, Object sampleTracedObject) {

		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
		// this sets whether we will perform stall calculation or not - default "true"
		fShouldDoStalls = calculateBooleanParameter(kShouldDoStallsKey, true);
		
	}
    
	//make sure we finish the trace for the start time we put on the stack.
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {		

		// The component name is read here only for the debug log.
		String component= data.getComponentNameAt(tracerIndex);
	    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() component=" + component);
		super.ITracer_finishTrace(tracerIndex, data);
	
	}
	
	/**
	 * Posts the step's response time to the start element's timer repository and one increase to
	 * its per-interval repository. Steps with an intermediate source, and sub-process end
	 * invocations, use the start time cached by setInterStepStartTimeToCache. Other steps use
	 * invocation parameter 0 or the wall clock start. Any Throwable is reported through
	 * handleError and never propagates into the traced call.
	 */
	private void postStepLevelMetrics(int tracerIndex, InvocationData data, 
			WilyTransactionElement start) {
		try {
			  String component = data.getComponentNameAt(tracerIndex);
			     WMUtils.getLogger().debug("BPStepTracer:postStepLevelMetrics::component:" + component);
			     // ITracer_startTrace sets this flag through setIntermediateStep; a step flagged
			     // as intermediate posts nothing at its own finish.
			     if (BPCache.isIntermediateStep()) {
			      // intermediate steps post no step level metrics here
			      return;
			     } 

			     /*
			      * For Subproces_Sync invocations, the "setSubEND" invocations are
			      * only measured when the step is a run step.
			      */
			     Object sdaObj = data.getInvocationObject();
			     boolean isSubEnd = false;
			     isSubEnd = WMUtils.getIsSubEnd(sdaObj);

			     if (BPCache.isSrcIntermediate() || isSubEnd) {
			      // Only run steps post on this path; other intermediate or sub-end finishes post
			      // nothing.
			      if (!BPCache.isRunStep()){
			    	  return;
			      }

			      String key = BPCache.getStepsId();
			      // The value was put under the same getStepsId() key by
			      // setInterStepStartTimeToCache; it is null when no start was cached.
			      Long stepStartTime  = (Long) BPCache.get(key);
			      long avgResponseTime = 0;
			      long endTime = data.getWallClockFinishTime();
			      long startTime = 0;

			      // A missing or non-positive cached time leaves avgResponseTime at 0, which
			      // selects the fallback below. Example: cached 1000, finish 1250 gives 250.
			      if (stepStartTime != null && stepStartTime > 0) 
			      {
			    	  startTime = stepStartTime;
			    	  avgResponseTime = (endTime - startTime);
			      }
			      WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:stepStartTime " + stepStartTime);
			      WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:avgResponseTime " + avgResponseTime);
			      /*
			       * Without a valid cached step start time, fall back to the blame stack start time
			       */
			      if (avgResponseTime == 0) 
			      {
			    	  // 19 is the length of "Business Processes|", so the log shows only the part
			    	  // after that marker. A real duration of exactly 0 also lands here.
			    	  WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace(): Intermediate step start time is not found for:" + component.substring(component.indexOf("Business Processes|") + 19) );
			          startTime = data.getWallClockStartTime();
			    	  avgResponseTime = (endTime - startTime);
			      }
			      else if (avgResponseTime < 0) 
			      {
			    	  // A negative result means the cached start lies after the finish time, so
			    	  // the wall clock start replaces it.
			    	  WMUtils.getLogger().error("Intermediate step start time is manipulated for:" + component.substring(component.indexOf("Business Processes|") + 19) );
			    	  startTime = data.getWallClockStartTime();
			    	  avgResponseTime = (endTime - startTime);
			      }
			      /*
			       *  add this response time to the step level repository, so that if the same step occurs in multiple runs
			       * the metrics for that step is added into that.
			       */
			      IRepository rep = start.getTimerRepository();
			      if (rep != null) {
					// The timer repository gets the duration. The per-interval repository gets the
					// increaser with value 0 over the same span.
					rep.update(BlamePointTracer.getUpdater(), avgResponseTime, startTime, endTime);
			      }
			      rep = start.getPerIntervalRepository();
			      if (rep != null) {
					rep.update(BlamePointTracer.getIncreaser(), 0, startTime, endTime);
			      }
			      WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:aggregated avgResponseTime " + avgResponseTime);
			     } else {
			      // Posting Step Level Metrics, using the execute start time when it is passed in.
			      long startTime = 0;
			      // Parameter 0 is cast to java.util.Date as the execute start time; a null Date
			      // or no parameters falls back to the wall clock start.
			      if (data .getInvocationParameterCount()> 0) {
			       Date startDate = (Date) data
			         .getInvocationParameterAsObject(0);
			       if(startDate!=null){
			        startTime = startDate.getTime();
			        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:startDate(execute start time)"+ startTime);
			       }
			       else {
			        startTime = data.getWallClockStartTime();
			        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
			       }
			      } else {
			       startTime = data.getWallClockStartTime();
			       WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)" + startTime);
			      }
			      long endTime = data.getWallClockFinishTime();
			      // Example: a Date of 5000 ms and a finish of 5400 ms give 400.
			      long avgResponseTime = endTime - startTime;
			      IRepository rep = start.getTimerRepository();
			      if (rep != null) {
					rep.update(BlamePointTracer.getUpdater(), avgResponseTime, startTime, endTime);
			      }
			      rep = start.getPerIntervalRepository();
			      if (rep != null) {
					rep.update(BlamePointTracer.getIncreaser(), 0, startTime, endTime);
			      }
			      WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:normal step responseTime " + avgResponseTime);
			     }
		} catch (Throwable t) {
			   WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER_FT_POST_STEP_METRICS", t);
		}
	}
	
	/*
	 * Before a step is executed a WilyTransactionElement is deposited on the stack
	 * to mark the start time and the blamestack for the step
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		try {
			// Stored first so that every later fallback to getWallClockStartTime in this trace has
			// a value.
			data.storeWallClockStartTime();
			super.doStartBlamePointTrace(tracerIndex, data);
			
			String oriSid = null;	// step name
			String sid = null;	// step name with our prefixes
			
			// read the step ids from the cache to check whether this is an intermediate step
			oriSid = BPCache.getOriStepID();
			sid = BPCache.getStepsId();		
			// The sub-process end flag comes from the "_End" suffix of the original, unprefixed
			// step id.
			BPCache.setSpEnd(isSubPrcsEndStep(oriSid));

			// A null Boolean counts as not started.
			Boolean procStarted = BPCache.isProcessStarted();
			//if process is starting get the initial start time for the process so that we can 
			//apply the FIRST step start time if needed
			if (procStarted != null && procStarted.booleanValue()){
				// Only the first step after a process start records the process start time; the
				// flag is cleared on every step below.
				setProcessStartTimetoCache(data);
			}
			// no longer the first step
			BPCache.setProcessStarted(false);

			// is it an intermediate step?
			if (isinterstep(oriSid)){

				//if so set the start time and flags so we can use the step start time in ITracer_finishTrace(..)
				setInterStepStartTimeToCache(data, sid);
			}
			else{
				// Reset so that a flag left by an earlier intermediate step does not suppress this
				// step's metrics in postStepLevelMetrics.
				BPCache.setIntermediateStep(false);		
			}
		} catch (Throwable t) {
			WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER", t);
			System.out.println(t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * Marks the step as intermediate and caches its start time under sid. That key must equal
	 * getStepsId() when the step finishes, or postStepLevelMetrics falls back to the wall clock
	 * start.
	 */
	private void setInterStepStartTimeToCache(InvocationData data, String sid) {
		
		WMUtils.getLogger().debug("BPStepTracer.ITracer_startTrace() setting intermediate step to true");
		BPCache.setIntermediateStep(true);
		long startTime = 0;
		if(data.getInvocationParameterCount()>0){
			Date startTimeD = (Date)data.getInvocationParameterAsObject(0);
			if(null!=startTimeD)
			{
				startTime = startTimeD.getTime();
			}
			else
			{
				startTime = data.getWallClockStartTime();
			}
		}
		else
		{
			startTime = data.getWallClockStartTime();
		}
	    BPCache.put(sid, startTime);
	    WMUtils.getLogger().debug("BPStepTracer.startTrace() Storing start time of interstep " + data.getWallClockStartTime()+ "to Cache");						

	}

	/**
	 * Uses the same start-time choice as the step paths: the Date in parameter 0, otherwise the
	 * wall clock start.
	 */
	private void setProcessStartTimetoCache(InvocationData data) {
		
		long startTime = 0;		
		if(data.getInvocationParameterCount()>0){
			Date startDate = (Date)data.getInvocationParameterAsObject(0);
			if(startDate!=null){			
				startTime = startDate.getTime();
			}
			else{
				startTime = data.getWallClockStartTime();
			}
		}
		else{
			startTime = data.getWallClockStartTime();
		}
		BPCache.setProcessStartTime(startTime);
		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
    
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/*
	 * Method to determine whether this step is an intermediate step or not. Type of 
	 * step names: containing PRESUB_, PRETDE_ or _Start
	 */
	
	public static boolean isinterstep(String stepname) {
		// Matches anywhere in the name and is case-sensitive, so "A_Start_B" counts as
		// intermediate; a null name throws.
		boolean interstep = false;

		if (stepname.contains("PRESUB_")) {
			interstep = true;
		} 
		else 
		{
			if (stepname.contains("PRETDE_")) 
			{
				interstep = true;
			} 
			else 
				if (stepname.contains("_Start")) 
				{
					interstep = true;
				}
		}
		return interstep;
	}

	public static boolean isSubPrcsEndStep(String stepname) {
		boolean spend = false;

		// Case-sensitive suffix test: "Sub_End" is true, "Sub_end" is false.
		if (stepname.endsWith("_End")) {
			spend = true;
		}
		return spend;
	}	
	
	/**
	 * update the end time, and reduce concurrent invocations.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {

		InvocationData data = (InvocationData) elementData;		
	    
		// store finished flag
		data.setFinished(true);

		// if it is a blamepoint trace instead of a componenttrace 
		// then we can update some nice stats...
		if(element instanceof WilyTransactionElement){

			data.getWallClockStartTime();
			long endTime = data.getWallClockFinishTime();
			
			// the metrics are posted against the start trace blame point of this element
			WilyTransactionElement we = (WilyTransactionElement)element;
			// All metrics and counters are posted against the blame point that started this trace,
			// not the ending element.
			WilyTransactionElement start = (WilyTransactionElement)we.getStartTraceBlamePoint();

			// post any step level metric which involve response times to 
			//  agent.
			postStepLevelMetrics(tracerIndex, data, start);
			
			// set the concurrent invocations for this blame point
			ICounterRepository cin = start.getConcurrentInvocations();
			// When no single counter is set, every non-null counter in the array is decreased at
			// the same end time.
			if (cin == null) {
				ICounterRepository[] repArray = start.getConcurrentInvocationsRepositoryAsArray();
				for (int i = 0; i < repArray.length; i++) {
					if (repArray[i] != null) 
					{
						repArray[i].decrease(endTime);
					}
				}
			} 
			else 
			{
				cin.decrease(endTime);
			}
		}

		// enabled by default, can be switched off with the "dostalls" parameter
		if (fShouldDoStalls) {
			StallFeatureBase.putValidParentInStallPoint(elementData);
		}
	}

	/**
	 * This tracer never subscribes to downstream errors or stalls.
	 */
	protected boolean subscribeToDownstreamErrors() {
		return false;
	}

	protected boolean subscribeToDownstreamStalls() {
		return false;
	}
}
