/*
 * When a job is removed, reports it as killed: it closes the job's response metrics, counts an
 * error and sends an error snapshot for the job and for each subprocess still open in its current
 * track. ITracer_startTrace alternates on a per-thread flag in JobThreadlocal, so only the second
 * call on a thread does this work. CallJobFinish reads the job's variables map through reflection.
 * It walks the track's task name from the innermost subprocess outward, calling processMetrics for
 * each one that has a recorded start, then once for the parent. processMetrics registers four
 * metrics in the global gatherer and updates them from the stored start time.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.processes.tracer.JobThreadlocal;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Applied on closing a process: reports a killed job (and its pending
 * subprocesses) as finished with an error.
 */
public class JobRemoveTracer extends ATibcoSingleInstanceTracer {

	/**
	 * Appended to the component name to build the error message, so component "X" gives "X:Process
	 * Killed" in the snapshot, the transaction decoration and the debug log.
	 */
	private static final String kErrorMsg = ":Process Killed";
	/**
	 * Key prefix for subprocess start times in the job variables map; the subprocess name parsed
	 * from the task name is appended to it.
	 */
	private static final String kpath_subprocstart = "Tibco|Processes|Subprocesses|";
	private static final String ksuprocess_startchar = ">";

	public JobRemoveTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Empty on purpose: all reporting is done in ITracer_startTrace.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The flag alternates per thread. A call that finds it unset only sets it. The next call
		// on that thread reports the job and then clears the flag.
		if (!JobThreadlocal.isEnd()) {
			JobThreadlocal.setEnd(true);
		} else {
			try {
				// A failure is dropped, and removeEndTh still runs, so the flag is reset whether
				// or not reporting succeeded.
				CallJobFinish(data);
			} catch (TibcoPPException e) { // Nothing to do
			}
			JobThreadlocal.removeEndTh();
		}
	}

	/**
	 * Any exception while reading the map, parsing names or updating metrics is rethrown as
	 * TibcoPPException with only the original message kept.
	 */
	private void CallJobFinish(InvocationData data) throws TibcoPPException {
		Object objJob = data.getInvocationParameterAsObject(0);
		String component = formatParameterizedName(data);
		HashMap variablesMap = null;
		try {
			variablesMap = getJobHashMap(objJob);
			// Jobs without a recorded parent start time are left unreported, and so are their
			// subprocesses.
			if (variablesMap != null && variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey")) {
				/*
				 * Report every subprocess still open in the current track,
				 * innermost first
				 */
				Object track = TibcoReflectionCache.getM_getCurrentTrack(objJob);
				if (track != null) {
					Object fullTaskName = TibcoReflectionCache.getM_getFullTaskName(track);
					if (fullTaskName != null) {
						String taskName = (String) fullTaskName;
						// Each pass removes the innermost level. For "A/x>B/y>C/z", the first pass
						// takes "C" (between the last '>' and the last '/') and leaves "A/x>B/y".
						// The second pass takes "B" and leaves "A/x", which has no '>' and ends
						// the loop.
						while (taskName.contains(ksuprocess_startchar)) {
							String subcompname = kpath_subprocstart;
							int startindex = taskName.lastIndexOf(ksuprocess_startchar.charAt(0));
							int lastindex = taskName.lastIndexOf('/');
							String tempProcname = taskName.substring(startindex + 1, lastindex);
							taskName = taskName.substring(0, startindex);
							subcompname += tempProcname;
							Object substarttime = variablesMap.get(subcompname);
							// A subprocess without a recorded start is skipped; the others and the
							// parent are still reported.
							if (substarttime != null) {
								processMetrics(subcompname, (String) substarttime, data);
							}
						}
					}
				}

				// The parent is reported after its subprocesses, using the start time stored under
				// the fixed start-time key.
				String st = (String) variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
				processMetrics(component, st, data);
			}
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		}
	}

	private static final String TracerName = "JobRemoveTracer: ";
	/**
	 * Resolved once, from the class of the first job object seen, and reused for every later job.
	 */
	private static Field jobVariablesField = null;

	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
		HashMap variablesMap = null;
		try {
			if (null == jobVariablesField) {
				Class clazz = createdJobObject.getClass();
				jobVariablesField = TibcoReflectionCache.getFieldReflection(KConstants.kF_Job_M, clazz, true);
			}
			// A map of another type fails the cast; the resulting exception is wrapped in
			// TibcoPPException.
			variablesMap = (HashMap) jobVariablesField.get(createdJobObject);
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		}
		return variablesMap;
	}

	/**
	 * The end time is the wall-clock start of this removal call, not a finish time. A start string
	 * that is not a number makes Long.valueOf throw before any metric is touched.
	 */
	private void processMetrics(String component, String st, InvocationData data) {

		// The start time is a decimal string. For example, start 1000 and a removal that starts at
		// 1250 give 250 ms elapsed.
		long startTime = Long.valueOf(st).longValue();
		long endTime = data.getWallClockStartTime();
		long elapsedTime = endTime - startTime;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		AgentMetric responseTimeMetric = getDataAccumulatorFactory().safeGetMetricOfType(
				component + ":Average Response Time (ms)",
				1025, "Invalid Names:Invalid name given for an integer duration metric");

		AverageMetricGathererWrapper timerWrapper = AverageMetricGathererWrapper.getFactory(true);
		IRepository newResp = new SharedDataStructure2(timerWrapper);

		AAgentMetricArray responseTimeAAgentMetricArray = AAgentMetricArray.getInstance(responseTimeMetric);

		// The new repository is offered to the global gatherer for this metric; the updates below
		// go through getGlobalGatherer, not through the local variable.
		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(responseTimeAAgentMetricArray, newResp);

		AgentMetric responsePerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType(
				component + ":Responses Per Interval",
				8194, "Invalid Names:Invalid name given for a long interval counter metric");

		CountMetricGathererWrapper perIntervalWrapper = CountMetricGathererWrapper.getFactory(true);
		IRepository newPerInt = new SharedDataStructure2(perIntervalWrapper);

		AAgentMetricArray responsePerIntervalAAgentMetricArray = AAgentMetricArray.getInstance(responsePerIntervalMetric);

		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(responsePerIntervalAAgentMetricArray, newPerInt);

		AgentMetric concurrentInvocationMetric = getDataAccumulatorFactory().safeGetMetricOfType(
				component + ":Concurrent Invocations",
				257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");

		// Concurrent invocations use the non-true factory and SharedDataStructure3, unlike the
		// three per-interval and average metrics.
		CountMetricGathererWrapper concurrentWrapper = CountMetricGathererWrapper.getFactory(false);
		IRepository newConcurrentDS = new SharedDataStructure3(concurrentWrapper);

		AAgentMetricArray concurrentInvocationAAgentMetricArray = AAgentMetricArray.getInstance(concurrentInvocationMetric);

		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(concurrentInvocationAAgentMetricArray, newConcurrentDS);

		AgentMetric errorsPerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType(
				component + ":" + "Errors Per Interval",
				8194, "Invalid Names:Invalid name given for a long interval counter metric");

		CountMetricGathererWrapper errorWrapper = CountMetricGathererWrapper.getFactory(true);
		IRepository newErr = new SharedDataStructure2(errorWrapper);

		AAgentMetricArray errorsPerIntervalAAgentMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);

		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorsPerIntervalAAgentMetricArray, newErr);

		// Records the elapsed time computed above, for example 250 ms, in the response-time
		// metric.
		WilyTransactionStructure.getGlobalGatherer(responseTimeAAgentMetricArray).update(BlamePointTracer.getUpdater(),
				elapsedTime, startTime, endTime);
		WilyTransactionStructure.getGlobalGatherer(responsePerIntervalAAgentMetricArray).update(BlamePointTracer.getIncreaser(), 0L,
				startTime, endTime);
		// Decreases the concurrency count, since the killed job will not reach a normal finish.
		WilyTransactionStructure.getGlobalGatherer(concurrentInvocationAAgentMetricArray).update(BlamePointTracer.getDecreaser(), 0L,
				startTime, endTime);

		String errorMessage = component + kErrorMsg;
		// The snapshot and the decoration both use the same message, such as "X:Process Killed".
		ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
		ErrorFeature.decorateTransactionsWithError(data, errorMessage);

		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(TracerName + errorMessage);
		}

		// The error count is increased last, after the snapshot and the debug log.
		WilyTransactionStructure.getGlobalGatherer(errorsPerIntervalAAgentMetricArray).update(BlamePointTracer.getIncreaser(), 0L,
				startTime, endTime);
	}
}
