/*
 * Closes a subprocess trace. It takes the subprocess start time out of the parent job's variables
 * map, records the elapsed time and a response count on the start blame point, and lowers the
 * concurrency count. SubprocessStartTracer stores that start time under the component name taken
 * from the same tracer index, and this class removes it. Its parameter callback adds the
 * subprocess name as "businessprocess". The callback is set in ITracer_startTrace before the
 * superclass starts the trace.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class SubprocessFinishTracer extends BlamePointTracer implements IInvocationDataParameterCallback,
		KConstants {

	private static final String TracerName = "JobCourierTracer: ";
	

	/**
	 * Writes the map back into the job's field through the cached reflection field, so the job
	 * holds the changed map.
	 */
	private void setJobHashMap(Object createdJobObject, HashMap variablesMap)
			throws TibcoPPException {
		try {
			TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject, variablesMap);
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		}
	}

	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
		HashMap variablesMap = null;
		try {
			variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
		} catch (Exception e) { 
			throw new TibcoPPException(TracerName, e.getMessage());
		}
		return variablesMap;
	}
	public SubprocessFinishTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Adds "businessprocess" only when the name stored under the subprocess-name key is non-empty;
	 * otherwise params is left unchanged.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
		String businessProcessName = (String) data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");

		// only send if non null and has non-zero length
		if (businessProcessName != null && businessProcessName.length() > 0)
			params.put("businessprocess", businessProcessName);
	}

	/**
	 * Example: a stored start of "5000" and a finish at 5300 give 300 ms elapsed. Each repository
	 * is updated only if the start blame point has one.
	 */
	protected void updateCustomMetricsIfAny(String st,WilyTransactionElement start,InvocationData data) {
		long startTime = Long.valueOf(st).longValue();
		long endTime = data.getWallClockFinishTime();
		long elapsed = endTime - startTime;
		int hashcode = data.hashCode();

		IRepository rep = start.getTimerRepository();
		if (rep != null) {
			rep.update(BlamePointTracer.getUpdater(), elapsed, endTime, hashcode);
		}

		rep = start.getPerIntervalRepository();
		if (rep != null) {
			rep.update(BlamePointTracer.getIncreaser(), 0L, endTime, hashcode);
		}
	}
	/**
	 * The job is read from parameter 0. SubprocessStartTracer stored the start time on the
	 * invocation object of its own probe.
	 */
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement dataElement,
			ITransactionElement element) {
		WilyTransactionElement we = (WilyTransactionElement) element;
		InvocationData data = (InvocationData) dataElement;
		WilyTransactionElement start = (WilyTransactionElement) we.getStartTraceBlamePoint();
		Object objcreatedJob = data.getInvocationParameterAsObject(0);
		HashMap variablesMap = null;
		String component;
		component = data.getComponentNameAt(tracerIndex);
		try {
			variablesMap = getJobHashMap(objcreatedJob);
			// Removing the entry means a later lookup of this key finds nothing. For example,
			// JobRemoveTracer will no longer report this subprocess when the job is killed.
			if (variablesMap != null && variablesMap.containsKey(component)) {
				String st = (String) variablesMap.get(component);
				variablesMap.remove(component);
				setJobHashMap(objcreatedJob, variablesMap);
				updateCustomMetricsIfAny(st,start,data);
			}

			long endTime = data.getWallClockFinishTime();

			IRepository concurrentInvocations = start.getConcurrentInvocations();
			int hashcode = data.hashCode();
			if (concurrentInvocations != null) {
					// The concurrency value comes from the per-component counter in
					// TibcoReflectionCache. It is decreased even when no start time was found, and
					// it is written with the non-combining updater, so it replaces the value
					// instead of adding to it.
					int count = TibcoReflectionCache.decreamentCICount(component);
					concurrentInvocations.update(BlamePointTracer.getNonCombiningUpdater(), count, endTime, hashcode);
			}
		} catch (TibcoPPException e) {
		}
	}

	
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element) {
		InvocationData data = (InvocationData) elementData;
		data.setStartCursorAt(element, tracerIndex);
	}

	/**
	 * The callback must be set before the superclass starts the trace, so the business process
	 * name can be added to the trace parameters.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
		invocationdata.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, invocationdata);
	}

	/**
	 * Returns the same filter bit as SubprocessStartTracer.
	 */
	protected long getFilterEnablerBit() {
		return 8L;
	}
}
