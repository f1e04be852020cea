/*
 * Records response counts and average response times for one configured flow service, and can also
 * record them under a configured parent resource name. startTrace matches the traced object's
 * string form against the "service" parameter, enables activity error logging in the shared cache,
 * and stores the wall-clock start. Error logging is also enabled for "wm.tn:receive". finishTrace
 * repeats the match and feeds the agent's start, finish and elapsed times into the metrics. The
 * parent-resource metrics are written only when the shared cache reports no asynchronous service
 * execution.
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
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

public class TNFlowServiceBlameTracer extends ASingleInstanceTracerFactory {

	/**
	 * Parameter key naming the flow service to match against the traced object's string form.
	 */
	public static final String kService = "service";
	/**
	 * Parameter key whose value is used as the prefix of the parent-resource metric names.
	 */
	public static final String kParentResource = "ParentResource";
	/**
	 * These four fields hold the repository most recently chosen for each metric; the two parent
	 * fields are read back right after being set.
	 */
	private final AtomicReference<IRepository> fRPIRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fARTRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fParentRPIRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fParentARTRep = new AtomicReference<IRepository>();

	public TNFlowServiceBlameTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Does nothing unless the traced object is non-null and its toString exactly equals the
	 * configured service; a null "service" parameter throws and is only logged.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try {
			String strFlowServiceName = getParameter(kService);
			Object objInvocationObject = data.getInvocationObject();
			if (objInvocationObject != null) {
				String strFlowServiceNameFound = objInvocationObject
						.toString();
				if (strFlowServiceName.equals(strFlowServiceNameFound)) {
					// The start comes from the value stored by startTrace for the same match, so
					// both methods must use the same service name.
					long startTime = data.getWallClockStartTime();
					long endTime = data.getWallClockFinishTime();

					String componentname = formatParameterizedName(data);

					String strRPIMetricname = componentname + ":"
							+ "Responses Per Interval";

					AgentMetric rpiMetric = getDataAccumulatorFactory()
							.safeGetMetricOfType(
									strRPIMetricname,
									8194,
									"Invalid Names:Invalid name given for a long interval counter metric");
					IRepository newRpi = BlamePointTracer
							.getCountQueuedRepository(true);
					IRepository prevRpi = WilyTransactionStructure
							.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
					if (prevRpi != null) {
						fRPIRep.set(prevRpi);
					} else {
						fRPIRep.set(newRpi);
					}

					(prevRpi != null ? prevRpi : newRpi).update(BlamePointTracer.getIncreaser(), 0,
							startTime, endTime);

					// When the cache reports an asynchronous execution, the parent count is
					// skipped and the call is counted only under its own component name.
					if (!WmCache.isAsyncServiceExec()) {

						strRPIMetricname = getParameter(kParentResource) + ":"
								+ "Responses Per Interval";

						rpiMetric = getDataAccumulatorFactory()
								.safeGetMetricOfType(
										strRPIMetricname,
										8194,
										"Invalid Names:Invalid name given for a long interval counter metric");
						newRpi = BlamePointTracer.getCountQueuedRepository(true);
						prevRpi = WilyTransactionStructure
								.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
						if (prevRpi != null) {
							fParentRPIRep.set(prevRpi);
						} else {
							fParentRPIRep.set(newRpi);
						}

						fParentRPIRep.get().update(BlamePointTracer.getIncreaser(), 0,
								startTime, endTime);
					}

					// The same elapsed value feeds both the component average and the parent
					// average.
					int responsetime = data.getWallClockElapsedTimeAsInt();
					getAgent()
							.IAgent_getModuleFeedback()
							.debug("TNFlowServiceBlameTracer.ITracer_finishTrace()responsetime:"
									+ responsetime);
					String strARTMetricname = componentname + ":"
							+ "Average Response Time (ms)";

					AgentMetric artMetric = getDataAccumulatorFactory()
							.safeGetMetricOfType(
									strARTMetricname,
									1025,
									"Invalid Names:Invalid name given for an integer duration metric");

					// create a new average metric repository; if one is
					// already registered for the metric, use the existing one
					IRepository newArt = BlamePointTracer
							.getAverageMetricRepository();
					IRepository prevArt = WilyTransactionStructure
							.putIntoGlobalGathererIfAbsent(artMetric, newArt);
					if (prevArt != null) {
						fARTRep.set(prevArt);
					} else {
						fARTRep.set(newArt);
					}

					(prevArt != null ? prevArt : newArt).update(BlamePointTracer.getUpdater(),
							responsetime, startTime, endTime);
					
					// The parent average follows the same asynchronous rule as the parent count
					// above.
					if (!WmCache.isAsyncServiceExec()) {

						strARTMetricname = getParameter(kParentResource) + ":"
								+ "Average Response Time (ms)";

						artMetric = getDataAccumulatorFactory()
								.safeGetMetricOfType(
										strARTMetricname,
										1025,
										"Invalid Names:Invalid name given for an integer duration metric");

						newArt = BlamePointTracer
								.getAverageMetricRepository();
						prevArt = WilyTransactionStructure
								.putIntoGlobalGathererIfAbsent(artMetric, newArt);
						if (prevArt != null) {
							fParentARTRep.set(prevArt);
						} else {
							fParentARTRep.set(newArt);
						}

						fParentARTRep.get().update(BlamePointTracer.getUpdater(),
								responsetime, startTime, endTime);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			WMUtils.getLogger().error(e.getMessage());
		}
	}

	/**
	 * A "wm.tn:receive" invocation only enables the error log; the configured service also stores
	 * the wall-clock start that finishTrace reads.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			String strFlowServiceName = getParameter(kService);
			Object objInvocationObject = data.getInvocationObject();
			if (objInvocationObject != null) {
				String strFlowServiceNameFound = objInvocationObject
						.toString();

				if (strFlowServiceNameFound.equals("wm.tn:receive")) {
					WmCache.enableActivityErrorLog(true);

				}

				if (strFlowServiceName.equals(strFlowServiceNameFound)) {
					WmCache.enableActivityErrorLog(true);
					data.storeWallClockStartTime();
				}
			}

		} catch (Exception e) {
			// Failures are logged by message only, so startTrace never throws into the traced
			// call.
			WMUtils.getLogger().error(e.getMessage());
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

}
