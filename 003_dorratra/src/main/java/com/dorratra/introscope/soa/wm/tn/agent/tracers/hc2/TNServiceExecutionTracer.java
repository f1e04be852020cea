/*
 * Records per-method response metrics for each traced task call, plus per-component counts of
 * tasks that are complete or failed. startTrace only stores the agent's wall-clock start.
 * finishTrace names the average and the count after both the component and the probed method, then
 * asks the traced task by reflection whether it is complete or failed. Each metric's repository is
 * registered once in the global gatherer and reused by later calls.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

public class TNServiceExecutionTracer extends ASingleInstanceTracerFactory {

	/**
	 * These fields hold the repositories most recently used for the response count, the average,
	 * completed tasks and failed tasks.
	 */
	private final AtomicReference<IRepository> fRPIRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fARTRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fTCPIRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fTFPIRep = new AtomicReference<IRepository>();

	public TNServiceExecutionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * The response metrics are recorded before the reflective status checks, so they are kept even
	 * if a status method is missing or fails.
	 */
	@Override
	public void ITracer_finishTrace(int arg0, InvocationData data) {
		// responsetime metric
		long responsetime = data.getWallClockElapsedTime();
		String componentname = formatParameterizedName(data);
		long startTime = data.getWallClockStartTime();
		long endTime = data.getWallClockFinishTime();

		ProbeIdentification probeInformation = data.getProbeInformation()
				.getProbeIdentification();
		String probeMethodName = probeInformation.getProbeMethodName();

		// The probed method name keeps probes on the same component apart, as in "Comp|run:Average
		// Response Time (ms)".
		String strARTMetricname = componentname + "|" + probeMethodName + ":"
				+ "Average Response Time (ms)";

		AgentMetric artMetric = getDataAccumulatorFactory()
				.safeGetMetricOfType(strARTMetricname,
						1025,
						"Invalid Names:Invalid name given for an integer duration metric");

		// create a new average metric repository; if one is already
		// registered for the metric, use the existing one instead
		IRepository newArt = BlamePointTracer.getAverageMetricRepository();
		IRepository prevArt = WilyTransactionStructure
				.putIntoGlobalGathererIfAbsent(artMetric, newArt);
		if (prevArt != null) {
			fARTRep.set(prevArt);
		} else {
			fARTRep.set(newArt);
		}

		(prevArt != null ? prevArt : newArt).update(BlamePointTracer.getUpdater(), responsetime,
				startTime, endTime);

		// responses per interval metric
		String strRPIMetricname = componentname + "|" + probeMethodName + ":"
				+ "Responses Per Interval";

		AgentMetric rpiMetric = getDataAccumulatorFactory()
				.safeGetMetricOfType(strRPIMetricname,
						8194,
						"Invalid Names:Invalid name given for a long interval counter metric");

		IRepository newRpi = BlamePointTracer.getCountQueuedRepository(true);
		IRepository prevRpi = WilyTransactionStructure
				.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
		if (prevRpi != null) {
			fRPIRep.set(prevRpi);
		} else {
			fRPIRep.set(newRpi);
		}

		(prevRpi != null ? prevRpi : newRpi).update(BlamePointTracer.getIncreaser(), 0, startTime,
				endTime);

		try {
			Object objTask = data.getInvocationObject();
			Object objPending = objTask.getClass().getMethod("isPending")
					.invoke(objTask);
			Boolean bPending = false;
			if (objPending != null)
				bPending = (Boolean) objPending;

			// Status methods are looked up as public no-argument methods on the runtime class; a
			// missing one throws, and the catch skips all remaining status checks.
			Object objPending1 = objTask.getClass().getMethod("isComplete")
					.invoke(objTask);
			// A null result or false counts as not complete; a non-Boolean result throws
			// ClassCastException, which the catch below logs.
			if (objPending1 != null && ((Boolean) objPending1) == true) {

				// tasks completed per interval metric
				strRPIMetricname = componentname + ":"
						+ "Tasks Completed  Per Interval";

				AgentMetric taskMetric = getDataAccumulatorFactory()
						.safeGetMetricOfType(
								strRPIMetricname,
								8194,
								"Invalid Names:Invalid name given for a long interval counter metric");

				IRepository newTask = BlamePointTracer
						.getCountQueuedRepository(true);
				IRepository prevTask = WilyTransactionStructure
						.putIntoGlobalGathererIfAbsent(taskMetric, newTask);
				if (prevTask != null) {
					fTCPIRep.set(prevTask);
				} else {
					fTCPIRep.set(newTask);
				}

				(prevTask != null ? prevTask : newTask).update(BlamePointTracer.getIncreaser(), 0,
						startTime, endTime);

			}

			Object objPending2 = objTask.getClass().getMethod("isFailed")
					.invoke(objTask);
			// This check runs independently of completion, so a task reporting both complete and
			// failed adds to both counters.
			if (objPending2 != null && ((Boolean) objPending2) == true) {

				// task failures per interval metric
				strRPIMetricname = componentname + ":"
						+ "Task Failures Per Interval";

				AgentMetric taskMetric = getDataAccumulatorFactory()
						.safeGetMetricOfType(
								strRPIMetricname,
								8194,
								"Invalid Names:Invalid name given for a long interval counter metric");

				IRepository newTask = BlamePointTracer
						.getCountQueuedRepository(true);
				IRepository prevTask = WilyTransactionStructure
						.putIntoGlobalGathererIfAbsent(taskMetric, newTask);
				if (prevTask != null) {
					fTFPIRep.set(prevTask);
				} else {
					fTFPIRep.set(newTask);
				}

				(prevTask != null ? prevTask : newTask).update(BlamePointTracer.getIncreaser(), 0,
						startTime, endTime);

			}
		} catch (Exception ex) {
			WMUtils.getLogger().error(ex);
		}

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
	 * The start and elapsed times read in finishTrace depend on the start stored here.
	 */
	@Override
	public void ITracer_startTrace(int arg0, InvocationData data) {
		try {
			data.storeWallClockStartTime();
		} catch (Exception e) {
			WMUtils.getLogger().error(e);
		}

	}
}
