/*
 * Measures business process steps and the processes that contain them, and posts their metrics to
 * the agent. ITracer_startTrace names the component, stores step and process start times and flags
 * in the shared BPCache, registers the component and raises its concurrency counter.
 * ITracer_finishTrace later reads those cached values and posts step response time and responses
 * per interval, then lowers the concurrency counter and unregisters the component. When BPCache
 * reports the process complete, it also posts process-level metrics under the parent component.
 * Start and finish must be called in pairs with the same tracerIndex, because the finish side
 * depends on the name and cache entries written at start.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer80;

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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One factory instance serves every traced call, so all per-call state lives in InvocationData or
 * BPCache rather than in fields.
 */
public class BPStepTracer80 extends ASingleInstanceTracerFactory implements IInvocationDataParameterCallback
{
	/**
	 * Kept so the catch blocks can pass the agent to WMUtils.handleError.
	 */
	private IAgent fAgent;

	public BPStepTracer80(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// Reads back the name that ITracer_startTrace stored at the same tracerIndex, so finish
		// metrics land on the same metric path as the start-side counter.
		String component = data.getComponentNameAt(tracerIndex);
		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() component=" + component);
		// Step metrics are posted first, and the concurrency counter and component cleanup happen
		// there; process metrics follow only when BPCache reports the process complete.
		postStepLevelMetrics(data, component);
		if (BPCache.isProcessComplete()) {
			postProcessLevelMetrics(data, component);
		}
	}

	private void postStepLevelMetrics(final InvocationData data, String component)
	{
		try {
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
			// When ITracer_startTrace marked this step as intermediate, no response time or count
			// is posted for it here; only the concurrency counter, the extra parameter and the
			// component removal run.
			if (!BPCache.isIntermediateStep()){
				Object sdaObj = data.getInvocationObject();
				boolean isSubEnd = false;
				isSubEnd = WMUtils.getIsSubEnd(sdaObj);
				String stepARTMetric = component + ":" + "Average Response Time (ms)";
				String stepRPIMetric = component + ":" + "Responses Per Interval";
                /* Check if an intermediate step of ending/sub process and posting the ART*/
				if (BPCache.isSrcIntermediate() || isSubEnd){
					// A source-intermediate step or a sub-process end posts metrics only when
					// BPCache reports a run step; otherwise nothing is recorded for it.
					if (BPCache.isRunStep()){
                        /* get the start time from the cache to calculate the ART of a step*/
						String key = BPCache.getStepsId();
						// The start time was stored under the step id by
						// setInterStepStartTimeToCache, so the measured span runs from the
						// intermediate step's start to this finish.
						Long stepStartTime = (Long) BPCache.get(key);
						long avgResponseTime = 0L;
						if (stepStartTime != null && stepStartTime.longValue() > 0) {
							avgResponseTime = data.getWallClockFinishTime() - stepStartTime;
						}
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:stepStartTime " + stepStartTime);
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:avgResponseTime " + avgResponseTime);
						// Example: finish 5000 and cached start 4200 give 800. A missing start
						// leaves 0, and the fallback then uses this call's own span, e.g. 5000 -
						// 4900 = 100.
						if (avgResponseTime == 0) {
							// The offset 19 is the length of "Business Processes|", so the log
							// shows only the part of the name after that prefix.
							WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace(): Intermediate step start time is not found for:" + component.substring(component.indexOf("Business Processes|") + 19));
							avgResponseTime = data.getWallClockFinishTime() - data.getWallClockStartTime(); // falls back to the step's own duration
						} else if (avgResponseTime < 0){
							WMUtils.getLogger().error("Intermediate step start time is manipulated for:" + component.substring(component.indexOf("Business Processes|") + 19));
							avgResponseTime = data.getWallClockFinishTime() - data.getWallClockStartTime();
						}
						ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(stepARTMetric);
						aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
						ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
						// The counter is incremented only while the accumulator is active; the
						// average above is recorded without this check.
						if (!resPerIntAccumulator.IDataAccumulator_isShutOff())	{
							resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
						}
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:aggregated avgResponseTime " + avgResponseTime);
					}
				}
				else{
					/*The following code computes ART using the start time and finish time
					 * of the current step*/
					long startTime = 0;
					// The first invocation parameter is cast to Date; a non-Date value throws
					// ClassCastException, which lands in the catch below and skips the rest of the
					// cleanup.
					if (data.getInvocationParameterCount() > 0) {
						Object param = data.getInvocationParameterAsObject(0);
						Date startDate = (Date)param;
						if (startDate != null) {
							startTime = startDate.getTime();
							WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:startDate(execute start time)" + startTime);
						} else {
							startTime = data.getWallClockStartTime();
							WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)" + startTime);
						}
					} else {
						startTime = data.getWallClockStartTime();
						WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:Blame stack start time)" + startTime);
					}
					// Example: execute start 1000 and finish 1350 give a recorded value of 350 ms.
					long avgResponseTime = data.getWallClockFinishTime() - startTime;
					ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(stepARTMetric);
					aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
					ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(stepRPIMetric);
					if (!resPerIntAccumulator.IDataAccumulator_isShutOff()){
						resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
					WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace:normal step avgResponseTime " + avgResponseTime);
				}
			}
			String stepConMetric = component + ":" + "Concurrent Invocations";
			// This decrement balances the increment in ITracer_startTrace, so the gauge counts
			// steps that have started but not yet finished.
			IIntegerFluctuatingCounterDataAccumulator ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric);
			if (ciCounter != null){
				ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
			}
			// The value of the WM_SERVICE_TYPE parameter is used as the key, and the process name
			// as the value of the extra parameter.
			String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");
			String processname = BPCache.getProcessName();
			if (processname != null){
				getComponentTracer().addExtraParameter(tt_filter_param_key, processname);
			}
			// Removal pairs with addComponent in ITracer_startTrace.
			getComponentTracer().removeComponent(component);
		} catch (Throwable t) {
			WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER_FT_POST_STEP_METRICS",t);
		}
	}
	private void postProcessLevelMetrics(InvocationData data, String component){
		// The parent is the name up to its last "|"; for example "X|Proc|Step" gives "X|Proc".
		String parentComponent = component.substring(0, component.lastIndexOf("|"));
		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace() parent component is=" + parentComponent );
		String procARTMetric = parentComponent + ":" + "Average Response Time (ms)";
		String procRPIMetric = parentComponent + ":" + "Responses Per Interval";
		WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace;Computing 'Average response time' of the process");
		try {
			long pstartTime = 0;
			String processName = BPCache.getProcessName();
			// The start time is looked up first directly under the process name, then in the
			// pipeline map; if neither holds it, the value stays 0.
			Object pstartTimeexists = BPCache.get(processName);
			if (pstartTimeexists == null){
				HashMap<String, Long> pMap = (HashMap<String, Long>) BPCache.getPipelineMap();
				if (pMap != null && pMap.containsKey(processName)){
					pstartTime = pMap.get(processName);
				}
			} else {
				pstartTime = (Long) pstartTimeexists;
			}
			// The response count is posted even when the response time below is skipped.
			ILongIntervalCounterDataAccumulator resPerIntAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(procRPIMetric);
			if (!resPerIntAccumulator.IDataAccumulator_isShutOff())	{
				resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			// A positive start is used to compute the time, zero means not found, and a negative
			// start is logged as manipulated.
			if (pstartTime > 0){
				    WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving start time " + pstartTime);
					WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():Retreiving End time " + data.getWallClockFinishTime());
					long avgResponseTime = data.getWallClockFinishTime() - pstartTime;
					WMUtils.getLogger().debug("BPStepTracer.ITracer_finishTrace():avgResponseTime is " + avgResponseTime);
				// Example: start 2000 and finish 9500 give 7500 ms; a finish earlier than the
				// start gives a negative value, which is only logged.
				if (avgResponseTime >= 0) {
					IAgent agent = getAgent();
					DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
					ILongAggregatingDataAccumulator aveResTimeAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(procARTMetric);
					aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);
				} else {
					if(processName != null){
						WMUtils.getLogger().error("Process start time of " + processName + " is manipulated, ART is not posted");
					} else {
						WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
					}
				}
			} else if (pstartTime == 0){
				if(processName != null){
					WMUtils.getLogger().warn("Process start time of " + processName + " is not found, ART is not posted");
				} else {
					WMUtils.getLogger().warn("Process start time is not found, ART is not posted");
				}
			} else{
				if(processName != null){
					WMUtils.getLogger().error("Process start time of " + processName + " is manipulated, ART is not posted");
				} else {
					WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
				}
			}
			// The pipeline map is cleared after each process-level post, unless an exception was
			// thrown earlier in the block.
			BPCache.remove(BPCache.kPipelineMap);
		} catch (Throwable t) {
			WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER_FT_POST_PROCESS_METRICS",t);
		}
	}
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try {
			// Stored first so every later getWallClockStartTime fallback, here and in
			// ITracer_finishTrace, has a value.
			data.storeWallClockStartTime();
			String oriSid = null;
			String sid = null;
			String component = formatParameterizedName(data);
			WMUtils.getLogger().debug("BPStepTracer.startTrace() component= " + component);
			data.setComponentNameAt(component, tracerIndex);
			oriSid = BPCache.getOriStepID();
			sid = BPCache.getStepsId();
			// Both checks use the original step id, while cached start times are keyed by the step
			// id.
			BPCache.setSpEnd(isSubPrcsEndStep(oriSid));
			Boolean procStarted = BPCache.isProcessStarted();
			// The process start time is captured only while the started flag is set, and the next
			// line clears the flag, so later steps do not overwrite the start.
			if (procStarted !=null && procStarted.booleanValue() == true){
				setProcessStartTimetoCache(data);
			}
			BPCache.setProcessStarted(false);
			if (isinterstep(oriSid)){
				setInterStepStartTimeToCache(data, sid);
			} else {
				BPCache.setIntermediateStep(false);
			}
			// The callback is registered once per InvocationData so that
			// IInvocationDataParameterCallback_addParameters can add the process name.
			if (!data.isParameterCallbackInitialized()) {
				data.setParameterCallback(this);
			}
			getComponentTracer().addComponent(component, data);
			String stepConMetric = component+":"+"Concurrent Invocations";
			DataAccumulatorFactory daFactory = getDataAccumulatorFactory();
			IIntegerFluctuatingCounterDataAccumulator ciCounter = daFactory.safeGetIntegerFluctuatingCounterDataAccumulator(stepConMetric);
			// Unlike the finish side, there is no null check here; an exception is handled by the
			// catch.
			ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
		} catch (Throwable t) {
			WMUtils.handleError(fAgent, "ERROR_IN_STEPTRACER",t);
		}

	}

	/**
	 * Uses the same start selection as ITracer_finishTrace: the first parameter as a Date if
	 * present, else the stored wall-clock start. The log prints the wall-clock start, which can
	 * differ from the value actually cached.
	 */
	private void setInterStepStartTimeToCache(InvocationData data, String sid) {
		WMUtils.getLogger().debug("BPStepTracer.ITracer_startTrace() setting intermediate step to true");
		BPCache.setIntermediateStep(true);
		long startTime = 0;
		if (data.getInvocationParameterCount() > 0) {
			Object param = data.getInvocationParameterAsObject(0);
			Date startTimeD = (Date)param;
			if (startTimeD != null) {
				startTime = startTimeD.getTime();
			} else {
				startTime = data.getWallClockStartTime();
			}
		} else {
			startTime = data.getWallClockStartTime();
		}
		BPCache.put(sid, startTime);
		WMUtils.getLogger().debug("BPStepTracer.startTrace() Storing start time of interstep "+ data.getWallClockStartTime()+ "to Cache" );
	}
	/**
	 * Uses the same fallback order as setInterStepStartTimeToCache and hands the result to
	 * BPCache.
	 */
	private void setProcessStartTimetoCache(InvocationData data){
		long startTime = 0L;
		if (data.getInvocationParameterCount() > 0) {
			Object param = data.getInvocationParameterAsObject(0); //get the first parameter of pipeline
			Date startDate = (Date)param;
			if (startDate != null) {
				startTime = startDate.getTime();
			} else {
				startTime = data.getWallClockStartTime();
			}
		} else {
			startTime = data.getWallClockStartTime();
		}
		BPCache.setProcessStartTime(startTime);
	}
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// With no reentrancy, nested calls to the same probe are traced as well.
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		// The factory never reports itself as shut off.
		return false;
	}


	/**
	 * Each match is a case-sensitive substring test anywhere in the name; a null name throws,
	 * which the caller's catch handles.
	 */
	public static boolean isinterstep(String stepname){
		boolean interstep = false;
		if (stepname.contains("PRESUB_")){
			interstep = true;
		} else if (stepname.contains("PRETDE_")) {
			interstep = true;
		} else if(stepname.contains("_Start")) {
			interstep = true;
		}
		return interstep;
	}
	/**
	 * Only a case-sensitive "_End" suffix counts; for example "Sub_End" matches and "Sub_EndX"
	 * does not.
	 */
	public static boolean isSubPrcsEndStep(String stepname){
		boolean spend = false;
		if(stepname.endsWith("_End")){
			spend = true;
		}
		return spend;
	}
	/**
	 * Adds the process name under the WM_SERVICE_TYPE key, but only when the call has an
	 * invocation object and BPCache has a process name.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data,
			Map parameters) {
		String tt_filter_param_key = this.getParameter("WM_SERVICE_TYPE");
		if (data.getInvocationObject() != null) {
			String processname = BPCache.getProcessName();
			if (processname !=null){
				parameters.put(tt_filter_param_key,processname);
			}
		}
	}

}
