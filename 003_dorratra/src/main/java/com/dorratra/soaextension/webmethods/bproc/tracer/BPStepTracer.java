/*
 * Traces business-process steps and turns each one into Introscope metrics: per-step average
 * response time, responses per interval and concurrent invocations, plus process-level response
 * time and responses once BPCache reports the process complete. ITracer_startTrace names the
 * component and stamps the start time. It records process or intermediate-step start times in
 * BPCache, registers the component with the component tracer and increments the concurrency
 * counter. ITracer_finishTrace reverses this: it posts step metrics, decrements the counter and
 * removes the component, then posts process metrics. Both phases share state only through
 * BPCache's static methods, so startTrace must run before finishTrace for the same step.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One factory instance traces every matching invocation and also acts as the parameter callback
 * that adds the process name to invocation parameters.
 */
public class BPStepTracer extends ASingleInstanceTracerFactory implements
		IInvocationDataParameterCallback {
    /**
     * Kept so every catch block can hand errors to WMUtils.handleError with the owning agent.
     */
    private IAgent fAgent;

	public BPStepTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification identification, Object obj) {
		super(agent, parameters, identification, obj);
        this.fAgent = agent;
	}

    /**
     * Step metrics are always posted first; process metrics follow only when BPCache marks the
     * process complete, so a process's last step feeds both levels.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        String component = data.getComponentNameAt(tracerIndex);
        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() component="+component);
       
        postStepLevelMetrics(data, component);
        if(BPCache.isProcessComplete())
            postProcessLevelMetrics(data, component);
    }

    /**
     * Posts response time and rate only for non-intermediate steps; every step reaching the end of
     * the try block decrements its concurrency counter and is removed from the component tracer.
     */
    private void postStepLevelMetrics(InvocationData data, String component){
        try
        {
            DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
            if(!BPCache.isIntermediateStep()){
                Object sdaObj = data.getInvocationObject();
                // Reads the private "sdef" field of the invocation object by reflection and calls
                // its getSubEnd(); if the field or method is absent the Throwable catch below
                // runs, so neither the counter decrement nor removeComponent happens for that
                // step.
                Field sdeffield = sdaObj.getClass().getDeclaredField("sdef");
                sdeffield.setAccessible(true);
                Object sdefObj = sdeffield.get(sdaObj);
                Method getSubEndMethod = sdefObj.getClass().getMethod("getSubEnd",new Class[0]);
                boolean isSubEnd=false;
                isSubEnd = ((Boolean)getSubEndMethod.invoke(sdefObj,new Object[0])).booleanValue();
                String stepARTMetric = String.valueOf(component) + ":" + "Average Response Time (ms)";
                String stepRPIMetric =String.valueOf(component) + ":" + "Responses Per Interval";

                // A plain step: its source is not intermediate and it does not end a sub-process,
                // so its timing comes from this invocation alone.
                if((!BPCache.isSrcIntermediate()) && (!isSubEnd)){
                    long startTime = 0;
                    // The start time is the first invocation parameter read as a Date when one is
                    // present and non-null; otherwise it is the wall-clock start stored in
                    // ITracer_startTrace.
                    if(data.getInvocationParameterCount() > 0 )
                    {
                        Date startDate = (Date)data.getInvocationParameterAsObject(0);
                        if(startDate != null) {
                            startTime = startDate.getTime();
                            WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:startDate(execute start time)"+startTime);
                        } else {
                            startTime = data.getWallClockStartTime();
                            WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
                        }
                    } else {
                        startTime = data.getWallClockStartTime();
                        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)"+startTime);
                    }
                    // start time calculated
                    long avgResponseTime = 0;
                    // Example: start 1000 and finish 1250 gives a 250 ms data point.
                    avgResponseTime = (data.getWallClockFinishTime()-startTime);
		    ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(stepARTMetric);
		    aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
		    ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
		    // The responses counter is bumped only while its accumulator is not shut off; the
		    // average accumulator above is fed unconditionally.
		    if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
                        resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
                    }
                    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:normal step avgResponseTime "+avgResponseTime);

                }
                else if(BPCache.isRunStep()) {
		    /*
		     *  Aggregated timing based on the step start time stored in the cache.
		     */		
                    String key=BPCache.getStepsId();
                    // The cached value was stored by setInterStepStartTimeToCache under the same
                    // step id, so the duration spans from the intermediate step's start to this
                    // step's finish.
                    Long stepStartTime = (Long) BPCache.get(key);
                    long avgResponseTime = 0;

                    // A missing or non-positive cached start leaves the duration at 0, which the
                    // next check treats as not found.
                    if (stepStartTime != null && stepStartTime > 0){
                        avgResponseTime = (data.getWallClockFinishTime()-stepStartTime);
                    }
                    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:stepStartTime "+stepStartTime);
                    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:avgResponseTime "+avgResponseTime);
                    // Zero and negative durations both fall back to this invocation's own
                    // wall-clock duration. Example: cached start 5000 and finish 4800 gives -200,
                    // logged as an error and replaced by finish minus wall-clock start.
                    if (avgResponseTime == 0) {
                        // The log shows only the part of the component name after the "Business
                        // Processes|" prefix.
                        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace(): Intermediate step start time is not found for:"
			    + component.substring(component.indexOf("Business Processes|") + "Business Processes|".length()));
			avgResponseTime=(data.getWallClockFinishTime()-data.getWallClockStartTime());
                    } else if (avgResponseTime < 0) {
			WMUtils.getLogger().error("Intermediate step start time is manipulated for:"
			    + component.substring(component.indexOf("Business Processes|") + "Business Processes|".length()));
			avgResponseTime=(data.getWallClockFinishTime()-data.getWallClockStartTime());
		    }
                    ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(stepARTMetric);
		    aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
		    ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
		    if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
			resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
		    }
                    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:aggregated avgResponseTime "+avgResponseTime);
                }
            }
            //decrements counter
            String stepConMetric = String.valueOf(component) + ":" + "Concurrent Invocations";
            // Pairs with the increment in ITracer_startTrace; the null check skips the decrement
            // when no accumulator is returned.
            IIntegerFluctuatingCounterDataAccumulator ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric);
            if(ciCounter != null)
              ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
            // The parameter named by WM_SERVICE_TYPE is the key under which the process name is
            // attached to the component tracer, matching
            // IInvocationDataParameterCallback_addParameters.
            String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
            String processname = BPCache.getProcessName(); 
            if(processname != null) {
                getComponentTracer().addExtraParameter(tt_filter_param_key, processname);
            }
            // Remove the associated invocation data from the component tracer which holds all the relevant invocation objects
            getComponentTracer().removeComponent(component);
        }
        catch(Throwable t)
        {
            // Any failure, including reflection or cast errors above, is reported under this key
            // and not rethrown, so tracing never breaks the traced call.
            WMUtils.handleError(this.fAgent, "ERROR_IN_STEPTRACER_FT_POST_STEP_METRICS", t);
        }

    }

    /**
     * Posts metrics for the process that owns the step, using the start time saved when the
     * process began.
     */
    private void postProcessLevelMetrics(InvocationData data, String component){
        // The parent component drops the last path segment; for example "A|B|Step" becomes "A|B".
        String parentComponent = component.substring(0, component.lastIndexOf("|"));
        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() parent component is="+parentComponent);
        String procARTMetric = String.valueOf(parentComponent) + ":" + "Average Response Time (ms)";
        String procRPIMetric =String.valueOf(parentComponent) + ":" + "Responses Per Interval";
        WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace;Computing 'Average response time' of the process");
        try{
             long pstartTime = 0;
             String processName = BPCache.getProcessName();
             // The start time is looked up first in BPCache under the process name and then in the
             // pipeline map; if neither has it, pstartTime stays 0.
             Object pstartTimeexists= BPCache.get(processName);
             if (pstartTimeexists == null) {
                 HashMap<String,Long> pMap = (HashMap<String,Long>)BPCache.getPipelineMap();
                 if (pMap != null && pMap.containsKey(processName)) {
                 pstartTime = ((Long)pMap.get(processName)).longValue();
                 }
             }
             else {
                 pstartTime = ((Long)pstartTimeexists).longValue();
             }
	    // Responses per interval for the process is counted whether or not a start time is found.
	    ILongIntervalCounterDataAccumulator resPerIntAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(procRPIMetric);
	    if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
		resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
	    }
            // Three outcomes: a positive start time may post a response time, zero means not
            // found, and a negative value is logged as manipulated. Only the first can post a data
            // point.
            if (pstartTime > 0) {
                WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving start time "+pstartTime);
                WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving End time "+data.getWallClockFinishTime());
                // Example: start 10000 and finish 10750 gives 750 ms; a finish before the start
                // gives a negative value, which is logged, not posted.
                long avgResponseTime = (data.getWallClockFinishTime()-pstartTime); // finish time - start time
                WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():avgResponseTime is "+avgResponseTime);
                if(avgResponseTime >= 0 ){
                    getAgent().IAgent_getDataAccumulatorFactory();
                    ILongAggregatingDataAccumulator aveResTimeAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(procARTMetric);
		    aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
                } else if(processName != null) {
                    WMUtils.getLogger().error("Process start time of "+processName+" is manipulated, ART is not posted");
                } else  {
                    WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
                }
            }
            else if(pstartTime == 0) {
                if(processName != null) {
                    WMUtils.getLogger().warn("Process start time of "+processName+" is not found, ART is not posted");

                } else {
                    WMUtils.getLogger().warn("Process start time is not found, ART is not posted");
                } 
            }
            else {
                if(processName != null) {
                    WMUtils.getLogger().error("Process start time of "+processName+" is manipulated, ART is not posted");
                } else  {
                    WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
                }
            }
            // Clears the pipeline map after each completed process whatever the timing outcome,
            // unless an exception skipped this line.
            BPCache.remove(BPCache.kPipelineMap);  //process compeleted
        }
        catch(Throwable t)
        {
            // Errors from the process-level pass are reported under their own key, apart from
            // step-level errors.
            WMUtils.handleError(this.fAgent, "ERROR_IN_STEPTRACER_FT_POST_PROCESS_METRICS", t);
        }
    }

    /**
     * Runs when a step begins, and prepares the cache and counters that ITracer_finishTrace reads.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    	try {
            // Stored first so every fallback that reads the wall-clock start time below has a
            // value.
            data.storeWallClockStartTime();

            String oriSid =null;
            String sid=null;
            //Set the component name
            String component = formatParameterizedName(data);
            WMUtils.getLogger().debug("BPStepTracer.startTrace() component= " + component);
            // The name is saved at this tracer's index so ITracer_finishTrace can read the same
            // component back.
            data.setComponentNameAt(component, tracerIndex);
            oriSid = BPCache.getOriStepID(); 
            sid = BPCache.getStepsId();
            // Flags whether the original step id marks a sub-process end, using the "_End" suffix
            // test.
            BPCache.setSpEnd(isSubPrcsEndStep(oriSid));
            // The process-started flag is used once: if true, the start time is recorded and the
            // flag is then cleared, so only the first traced step after it is set records the
            // process start.
            Boolean procStarted = BPCache.isProcessStarted();
            if(procStarted != null && procStarted) {
                setProcessStartTimetoCache(data);
            } 
            BPCache.setProcessStarted(false);
            // Steps whose original id carries an intermediate marker store their start time under
            // the current step id; all others clear the intermediate flag.
            if (isinterstep(oriSid) ) setInterStepStartTimeToCache(data,sid);
            else
                BPCache.setIntermediateStep(false);
    		// Register this tracer as parameter callback if none is set yet
    		if(!data.isParameterCallbackInitialized())
    		{
    			// Only the first tracer to reach an invocation installs a callback, so an existing
    			// one is kept.
    			data.setParameterCallback(this);
    		}
            //Add the invocationdata to the base component
            getComponentTracer().addComponent(component, data);
            //increments counter
		    String stepConMetric = String.valueOf(component) + ":" + "Concurrent Invocations";
		    // Each started step raises its concurrency counter by one, and the decrement in
		    // postStepLevelMetrics lowers it again.
		    getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric).IIntegerFluctuatingCounterDataAccumulator_increment();
    	}catch(Throwable t)
        {
        	WMUtils.handleError(this.fAgent, "ERROR_IN_STEPTRACER", t);            					
        }

    }

    /**
     * Marks the current step as intermediate and caches its start time under sid; a later run step
     * reads it back with BPCache.getStepsId().
     */
    private void setInterStepStartTimeToCache(InvocationData data, String sid) { 
        WMUtils.getLogger().debug("BPStepTracer.ITracer_startTrace() setting intermediate step to true");
        BPCache.setIntermediateStep(true);
        long startTime = 0;
        if(data.getInvocationParameterCount() > 0 )
        {
            Date startTimeD = (Date)data.getInvocationParameterAsObject(0);
            if(startTimeD != null)
                startTime = startTimeD.getTime();
            else
                startTime = data.getWallClockStartTime();
        }
        else
            startTime = data.getWallClockStartTime();

        // Store the value of the start time in global
        BPCache.put(sid,startTime);
        WMUtils.getLogger().debug("BPStepTracer.startTrace() Storing start time of interstep "+data.getWallClockStartTime()+"to Cache");
    }

    // setting the process start time into a cache
    private void setProcessStartTimetoCache(InvocationData data) { 
        // Uses the same start-time choice as the step paths: a Date in the first parameter if
        // present and non-null, else the wall-clock start.
        long startTime = 0;
        if(data.getInvocationParameterCount() > 0 )
        {
            Date startDate = (Date)data.getInvocationParameterAsObject(0);
            if(startDate != null) {
                startTime = startDate.getTime();
            } else {
                startTime = data.getWallClockStartTime();
            }
        } else {
            startTime = data.getWallClockStartTime();
        }
        // Store the value of the start time in global
        BPCache.setProcessStartTime(startTime);
    }
    
    /**
     * kNone reentrancy: nested calls are not filtered out, so each invocation is traced.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * This factory never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * True when the step name contains "PRESUB_", "PRETDE_" or "_Start"; for example "Order_Start"
     * is true and "Order_Run" is false.
     */
    public static boolean isinterstep(String stepname){
        boolean interstep=false;
        if (stepname.contains("PRESUB_") ) interstep=true;
        else if (stepname.contains("PRETDE_") ) interstep=true;
        else if (stepname.contains("_Start") ) interstep=true;
        return interstep;
    }

    /**
     * Only a trailing "_End" counts: "Sub_End" is true, "Sub_End2" is false.
     */
    public static boolean isSubPrcsEndStep(String stepname){
        boolean spend=false;
        if (stepname.endsWith("_End") ) spend=true;
        return spend;
    }

    /**
     * Adds the process name under the WM_SERVICE_TYPE key only when the invocation object and the
     * cached process name are both non-null.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {

            String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
            Object o = data.getInvocationObject();
            if(o != null)
            {
                String processname = BPCache.getProcessName(); 
                if(processname != null) {
                    parameters.put(tt_filter_param_key, processname);
                }
            }
    }
}
