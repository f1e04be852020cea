/*
 * At method entry, counts a new task for the component and writes the current outgoing correlation
 * id into the request data under "CorID". The request data is the invocation argument whose index
 * is given by the "idata_param_index" parameter. The write goes through a reflectively loaded
 * static "put" method. The finish hook does nothing.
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
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class TNServiceThreadCorTracer extends ASingleInstanceTracerFactory {

	/**
	 * Holds the new-task repository from the latest start; it is protected, so subclasses can read
	 * it.
	 */
	protected final AtomicReference<IRepository> fNewTaskRep = new AtomicReference<IRepository>();

	public TNServiceThreadCorTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	@Override
	public void ITracer_finishTrace(int arg0, InvocationData arg1) {

	}

	@Override
	public void ITracer_startTrace(int arg0, InvocationData data) {

		try {
			// The index must parse as an integer; a missing or malformed parameter throws, and the
			// whole start hook is skipped after logging.
			int idata_param_index = Integer.parseInt(getParameter("idata_param_index"));
			Object objRequestIData = data
					.getInvocationParameterAsObject(idata_param_index);

			long startTime = data.getWallClockStartTime();
			long endTime = data.getWallClockFinishTime();

			String componentname = formatParameterizedName(data);

			String strNewTaskMetricname = componentname + ":"
					+ "New Tasks Per Interval";

			AgentMetric rpiMetric = getDataAccumulatorFactory()
					.safeGetMetricOfType(strNewTaskMetricname,
							8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

			// As in the other tracers, the first repository registered for this metric name is
			// reused.
			IRepository newRpi = BlamePointTracer.getCountQueuedRepository(true);
			IRepository prevRpi = WilyTransactionStructure
					.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
			IRepository newTaskRep;
			if (prevRpi != null) {
				newTaskRep = prevRpi;
			} else {
				newTaskRep = newRpi;
			}
			fNewTaskRep.set(newTaskRep);

			newTaskRep.update(BlamePointTracer.getIncreaser(), 0,
					startTime, endTime);

			// Both classes are loaded through the context loader only; if it cannot see them, the
			// correlation step is abandoned after the task count has already been recorded.
			Class clsIData = Class.forName("com.wm.data.IData", false, Thread
					.currentThread().getContextClassLoader());

			Class clsValuesEmulator = Class.forName(
					"com.wm.data.ValuesEmulator", false, Thread
							.currentThread().getContextClassLoader());

			Method mthPutValuesEm = clsValuesEmulator.getMethod("put",
					new Class[] { clsIData, String.class,

					Object.class });

			// The current outgoing correlation id is taken in header form; when it is null, the
			// request data is left unchanged.
			CorrelationId cIdentity = new CorrelationId();
			String cacheCorrelationId = cIdentity
					.getCurrentOutgoingCorrelationIdStrippedForHeader();

			WMUtils.getLogger()
					.debug("TNServiceThreadCorTracer.ITracer_startTrace()cacheCorrelationId"
							+ cacheCorrelationId);
			// store the correlation id in the request IData under "CorID"
			if (cacheCorrelationId != null)
				mthPutValuesEm.invoke(null, new Object[] { objRequestIData,
						"CorID", cacheCorrelationId });
		} catch (Exception e) {
			// The message goes to the error log and the full exception to the debug log.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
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
