package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * Acts only when a trace finishes. It counts a failed backend call against the frontend recorded
 * for the current correlation ID.
 */
public class CalledBackendErrorTracer extends ASingleMetricTracerFactory {

	public CalledBackendErrorTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification,
			Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);
	}

	protected IDataAccumulator createDataAccumulator(
			String paramString) {
		// There is no own accumulator. All counting goes through the accumulator factory in
		// finishTrace.
		return null;
	}

	public void ITracer_finishTrace(int paramInt,
			InvocationData paramInvocationData) {
		// Runs only with multi boundary blame stack enabled, on a Tibco engine thread, and only
		// when the traced call threw.
		if (TibcoBWUtils.isMBBSEnabled()
		    && TibcoBWUtils.isTibcoEngineThread()
		    && paramInvocationData.hasInvocationThrownException()) {
			String id;
			String backEnd = null;
			id = getComponentTracer().getCrossProcessDataCache()
					.getCorrelationID();

			// The frontend 006 caches for the correlation ID (JobCreatorCorrelationTracer); null for a
			// null or unregistered ID, and then nothing is counted.
			ITransactionElement frontElement = TibcoMBBSUtil.getFrontend(id);
			String frontend = frontElement == null ? null : ((WilyTransactionElement) frontElement).getComponentName();

			if (frontend != null) {

				// With backend "DB" and frontend "F", the three counters are "F|Called
				// Backends|DB:Errors Per Interval", "Backends|DB:Errors Per Interval" and
				// "F:Errors Per Interval". Each is incremented once.
				backEnd = formatParameterizedResource(paramInvocationData);
				try {
					/**
					 * Logic to propagate the errors metric from the errored
					 * called backend to the frontend
					 */
					StringBuilder backendErrorsSuffix = new StringBuilder();
					backendErrorsSuffix.append(backEnd);
					backendErrorsSuffix.append(":");
					backendErrorsSuffix.append("Errors Per Interval");
					StringBuilder backendErrorsMetric = new StringBuilder(
							"Backends|");

					backendErrorsMetric.append(backendErrorsSuffix);

					/**
					 * Logic to Collect the errors from backends by each
					 * frontend
					 * 
					 * Frontend|Called Backends|CalledBackend:Errors Per
					 * Interval
					 */
					StringBuilder sbCalledBackend = new StringBuilder();

					sbCalledBackend.append(frontend);
					sbCalledBackend.append("|Called Backends|");
					sbCalledBackend.append(backendErrorsSuffix.toString());

					/**
					 * Appending Called Backends to the Represented Front End
					 * resource
					 */
					StringBuilder sbFrontend = new StringBuilder();

					sbFrontend.append(frontend);
					sbFrontend.append(":");
					sbFrontend.append("Errors Per Interval");

					/**
					 * Used to show the errors propagated from the called
					 * backend as metric "Errors Per Interval" under
					 * Front end | Called Backends | CalledBackend
					 */
					getDataAccumulatorFactory()
							.safeGetBackendLongIntervalCounterDataAccumulator(
									sbCalledBackend.toString())
							.ILongIntervalCounterDataAccumulator_addSingleIncident();

					/**
					 * Used to show the errors propagated from the called
					 * backend as metric "Errors Per Interval" under
					 * Backends|CalledBackend
					 */
					getDataAccumulatorFactory()
							.safeGetBackendLongIntervalCounterDataAccumulator(
									backendErrorsMetric.toString())
							.ILongIntervalCounterDataAccumulator_addSingleIncident();

					/**
					 * Used to show the errors propagated from the called
					 * backend metric "Errors Per Interval" under frontend that
					 * represent the resource
					 */
					getDataAccumulatorFactory()
							.safeGetFrontendLongIntervalCounterDataAccumulator(
									sbFrontend.toString())
							.ILongIntervalCounterDataAccumulator_addSingleIncident();

				} catch (Exception e) {
					// A failure is logged and not rethrown, so the traced call is never affected
					// by metric errors.
					TibcoBWUtils
							.getLogger()
							.error("Could not propagate the errors metric from backends to frontend"
									+ e.toString());
				}
			} else {
				TibcoBWUtils
						.getLogger()
						.debug("CalledBackendErrorTracer:: Could not find the frontend for error propagation for backend"
								+ formatParameterizedResource(paramInvocationData));
			}
		}

	}

	public void ITracer_startTrace(int paramInt,
			InvocationData paramInvocationData) {

	}

}
