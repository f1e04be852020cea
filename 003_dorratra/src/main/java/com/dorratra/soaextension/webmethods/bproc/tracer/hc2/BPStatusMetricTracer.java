/*
 * After an instrumented business-process call returns without throwing, this tracer works out a
 * status and adds one to a per-interval counter for that process and status. For requestFail
 * probes the status is always FAIL. For any other probed method the first argument indexes the
 * INST_ACTION string table, which is read by reflection from PRTConstants. The process name comes
 * from the model id and model version of a model-identifier argument, and it replaces the
 * {processName} placeholder in the tracer's formatted name. Counter repositories are shared
 * through the global gatherer, one per metric name. The tracer also writes to BPCache: startTrace
 * drops the pmap entry, a CANCEL marks the process complete, and getProcessName stores the name it
 * builds.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

public class BPStatusMetricTracer extends ASingleInstanceTracerFactory {
	private static final String kFld_INST_ACTION = "INST_ACTION";
	private static final String kCls_PRTConstants = "com.wm.app.prt.PRTConstants";
	private static final String kMethod_getModelVersion = "getModelVersion";
	private static final String kMethod_getModelId = "getModelId";
	private static final String kMethod_requestFail = "requestFail";

	private static final String kFailStatus = "FAIL";
	private static final String kCancelStatus = "CANCEL";
	private static final String kSuspendStatus = "SUSPEND";
	private static final String kResumeStatus = "RESUME";
	private static final String kRestartStatus = "RESTART";

	private static final String kUnderscore = "_";

	/**
	 * Used only when reporting errors through WMUtils.handleError.
	 */
	private IAgent fAgent;

	/**
	 * Each field is set to whichever repository the gatherer returned for its status's metric on
	 * the latest matching call.
	 */
	private final AtomicReference<IRepository> fStatusFailRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fStatusCancelRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fStatusSuspendRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fStatusResumeRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fStatusRestartRep = new AtomicReference<IRepository>();

	public BPStatusMetricTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
    }

	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
		try {
			// Calls that ended by throwing are not counted under any status.
			if (!data.hasInvocationThrownException()) {
				String processName = null;
				// This stays "UnknownStatus" when the status matches none of the five handled
				// values, and then nothing is posted or logged below.
				String statusMetric = "UnknownStatus";
				String status = null;
				String[] action = null;

				String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
				// requestFail probes carry no status index, so they always count as FAIL; their
				// model identifier is also at a different argument position (see getProcessName).
				if (probeMethodname.equalsIgnoreCase(kMethod_requestFail)) {
					status = kFailStatus;
				} else {
					// Example: if argument 0 is 2, the status is INST_ACTION[2]. The class is
					// found by name through the thread context class loader. A null argument or an
					// index outside the array throws, and the outer catch reports it.
					Integer statusObj = (Integer) data.getInvocationParameterAsObject(0);
					ClassLoader threadclassloader = Thread.currentThread().getContextClassLoader();
					Class prtConstants_cls = Class.forName(kCls_PRTConstants, false, threadclassloader);
					Field actionArrayField = prtConstants_cls.getDeclaredField(kFld_INST_ACTION);
					action = (String[]) actionArrayField.get(null);
					status = action[statusObj.intValue()];
				}
				getAgent().IAgent_getModuleFeedback().debug("BPStatusMetricTracer.ITracer_startTrace():Got status as" + status);
				long startTime = data.getWallClockStartTime();
				long endTime = data.getWallClockFinishTime();

				// The formatted name is a template holding a {processName} placeholder. Each
				// status branch substitutes the process name and then appends ":" and the status
				// metric.
				String metricName = this.getFormattedName();
				processName = getProcessName(data);
				if (status.equals(kFailStatus)) {
					statusMetric = "Errors Per Interval";
					// Example: "X|{processName}" with "orders.Main_3" becomes
					// "X|orders.Main_3:Errors Per Interval".
					metricName = metricName.replaceAll("\\{processName\\}", Matcher.quoteReplacement(processName)) + ":" + statusMetric;

					// The full name is resolved to an AgentMetric of type 8194. The last string is
					// the message given for an invalid name.
					AgentMetric failMetric = getDataAccumulatorFactory().safeGetMetricOfType(metricName, 8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

					// A new count repository is built on every call but is stored only if none
					// exists yet for this metric. When one already exists,
					// putIntoGlobalGathererIfAbsent returns it, so all calls for the same process
					// and status add to a single counter.
					IRepository newStatus = BlamePointTracer.getCountQueuedRepository(true);
					IRepository prevStatus = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(failMetric, newStatus);
					// A null result means the new repository was the one stored, so it is the one
					// kept and incremented.
					if (prevStatus != null) {
						fStatusFailRep.set(prevStatus);
					} else {
						fStatusFailRep.set(newStatus);
					}
					(prevStatus != null ? prevStatus : newStatus).update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);

				} else if (status.equals(kCancelStatus)) {
					statusMetric = "Cancels Per Interval";
					metricName = metricName.replaceAll("\\{processName\\}", Matcher.quoteReplacement(processName)) + ":" + statusMetric;

					AgentMetric cancelMetric = getDataAccumulatorFactory().safeGetMetricOfType(metricName, 8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

					IRepository newStatus = BlamePointTracer.getCountQueuedRepository(true);
					IRepository prevStatus = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(cancelMetric, newStatus);
					if (prevStatus != null) {
						fStatusCancelRep.set(prevStatus);
					} else {
						fStatusCancelRep.set(newStatus);
					}
					(prevStatus != null ? prevStatus : newStatus).update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
                    // Only the CANCEL branch marks the process complete in BPCache.
                    BPCache.setProcessComplete(true);
				} else if (status.equals(kSuspendStatus)) {
					statusMetric = "Suspends Per Interval";
					metricName = metricName.replaceAll("\\{processName\\}", Matcher.quoteReplacement(processName)) + ":" + statusMetric;

					AgentMetric suspendMetric = getDataAccumulatorFactory().safeGetMetricOfType(metricName, 8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

					IRepository newStatus = BlamePointTracer.getCountQueuedRepository(true);
					IRepository prevStatus = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(suspendMetric, newStatus);
					if (prevStatus != null) {
						fStatusSuspendRep.set(prevStatus);
					} else {
						fStatusSuspendRep.set(newStatus);
					}
					(prevStatus != null ? prevStatus : newStatus).update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);

				} else if (status.equals(kResumeStatus)) {
					statusMetric = "Resumes Per Interval";
					metricName = metricName.replaceAll("\\{processName\\}", Matcher.quoteReplacement(processName)) + ":" + statusMetric;

					AgentMetric resumeMetric = getDataAccumulatorFactory().safeGetMetricOfType(metricName, 8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

					IRepository newStatus = BlamePointTracer.getCountQueuedRepository(true);
					IRepository prevStatus = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(resumeMetric, newStatus);
					if (prevStatus != null) {
						fStatusResumeRep.set(prevStatus);
					} else {
						fStatusResumeRep.set(newStatus);
					}
					(prevStatus != null ? prevStatus : newStatus).update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
				} else if (status.equals(kRestartStatus)) {
					statusMetric = "Restarts Per Interval";
					metricName = metricName.replaceAll("\\{processName\\}", Matcher.quoteReplacement(processName)) + ":" + statusMetric;

					AgentMetric restartMetric = getDataAccumulatorFactory().safeGetMetricOfType(metricName, 8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

					IRepository newStatus = BlamePointTracer.getCountQueuedRepository(true);
					IRepository prevStatus = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(restartMetric, newStatus);
					if (prevStatus != null) {
						fStatusRestartRep.set(prevStatus);
					} else {
						fStatusRestartRep.set(newStatus);
					}
					(prevStatus != null ? prevStatus : newStatus).update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
				}

				// Logs only when one of the five status branches ran.
				if (!statusMetric.equals("UnknownStatus")) {
					WMUtils.getLogger().debug("BPStatusMetricTracer.ITracer_startTrace(),Posted Status Metric for" + metricName);
				}
			}

		} catch (Throwable t) {
			// Any Throwable is reported here and not passed on to the instrumented webMethods
			// call. This covers reflection failures, bad casts and a null status.
			WMUtils.handleError(fAgent, "ERROR_IN_BPSTATUSMETRICTRACER", t);
		}

	}

	@Override
	//to clear the cache here for each process execution for step timing
	public void ITracer_startTrace(int i, InvocationData data) {
		// Runs when each traced call starts, so pmap data from an earlier process execution is
		// never read by this one.
		BPCache.remove("com_dorratra_wm_pmap");
	}

	/**
	 * Example: model id "orders/Main" with version "3" gives "orders.Main_3". If any step fails,
	 * the result is "UnknownProcess" and the error is reported.
	 */
	private String getProcessName(InvocationData data) {
		Object modelIdentifierObj = null;
		String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if (probeMethodname.equalsIgnoreCase(kMethod_requestFail)) {
			// requestFail passes the model identifier as argument 1; every other probed method
			// passes it as argument 2.
			modelIdentifierObj = data.getInvocationParameterAsObject(1);
		} else {
			modelIdentifierObj = data.getInvocationParameterAsObject(2);
		}

		//WebMethods Methods for BPE and non-BPE processes//
		String processName;
		try {
			String modelid = null;
			String modelversion = null;
			// Only public methods are found by getMethod. setAccessible lets the reflective call
			// succeed even when the declaring class is not public.
			Method method = modelIdentifierObj.getClass().getMethod(kMethod_getModelId);
			method.setAccessible(true);
			modelid = (String) method.invoke(modelIdentifierObj);
			modelid = StringUtils.replace(modelid, "/", ".");
			method = null;
			method = modelIdentifierObj.getClass().getMethod(kMethod_getModelVersion);
			method.setAccessible(true);
			modelversion = (String) method.invoke(modelIdentifierObj);
			// ':' is replaced so it does not act as a metric path separator
			modelversion = StringUtils.replace(modelversion, ":", "_");
			modelid = modelid.concat(kUnderscore);
			processName = modelid.concat(modelversion);
			// This replace catches any ':' that came from the model id; those from the version
			// were already replaced above.
			processName = StringUtils.replace(processName, ":", "_");
			// The name is cached so other BPCache readers can use it during the same execution.
			BPCache.setProcessName(processName);
		} catch (Throwable t) {
			processName = "UnknownProcess";
			WMUtils.handleError(fAgent, "ERROR_IN_BPSTATUSMETRICTRACER_PROCESS", t);
		}
		return processName;

	}

	/**
	 * kNone is returned here; the tracer is never marked shut off.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
