/*
 * Marks the start of a subprocess. When its probe ends, it stores the wall-clock finish time, as a
 * decimal string, in the parent job's variables map under the component name for the tracer index,
 * and it increases that component's concurrency counter. SubprocessFinishTracer later removes the
 * entry and decreases the counter. JobRemoveTracer reads these entries when a job is killed.
 * ITracer_startTrace registers this class as the parameter callback before delegating, so the
 * subprocess name can be added as "businessprocess".
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the start time of a subprocess in its parent job's variables.
 */

public class SubprocessStartTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	private static final String TracerName = "SubprocessStartTracer: ";

	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
		HashMap variablesMap = null;
		try {
			variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
		} catch (Exception e) { 
			throw new TibcoPPException(TracerName, e.getMessage());
		}
		return variablesMap;
	}

	private void setJobHashMap(Object createdJobObject, HashMap variablesMap)
			throws TibcoPPException {
		try {
			TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject, variablesMap);
		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		}
	}


	public SubprocessStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent,parameters,probe,sampleTracedObject);
	}
	
	/**
	 * Errors only print a stack trace. The traced call continues, and no time or count is recorded
	 * for it.
	 */
	protected void updateCustomMetricsIfAnywithTracerIndex(WilyTransactionElement wte,InvocationData data,int tracerIndex) {
		String component;
		component = data.getComponentNameAt(tracerIndex);
		// The parent job is this probe's invocation object; the finish tracer looks it up through
		// parameter 0 instead.
		Object objparentJob = data.getInvocationObject();	

		int hashcode = data.hashCode();		
		try {
			HashMap variablesMap = getJobHashMap(objparentJob);
			// A job with no map yet gets a new one. setJobHashMap then stores it in the job.
			if (variablesMap == null) {
				variablesMap = new HashMap();
			}

			// The first start wins: if a subprocess with the same component name starts again
			// before it finishes, the earlier time is kept.
			if (!variablesMap.containsKey(component)) {
				long sttime = data.getWallClockFinishTime();
				variablesMap.put(component, String.valueOf(sttime));
				setJobHashMap(objparentJob, variablesMap);
			}

			// The counter is increased on every start, even when the start time was already
			// present, so it can exceed the number of stored entries.
			TibcoReflectionCache.increamentCICount(component);

		} catch (TibcoPPException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element) {
		InvocationData data = (InvocationData) elementData;
		data.setStartCursorAt(element, tracerIndex);
	}

	/**
	 * The start time is recorded when the probe ends, because
	 * updateCustomMetricsIfAnywithTracerIndex reads the wall-clock finish time.
	 */
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element) {
		WilyTransactionElement we = (WilyTransactionElement) element;
		InvocationData data = (InvocationData) elementData;
		WilyTransactionElement start = (WilyTransactionElement) we.getStartTraceBlamePoint();
		updateCustomMetricsIfAnywithTracerIndex(start,data,tracerIndex);
	}

	/**
	 * The callback is set before the superclass starts the trace, so the name is available when
	 * the trace parameters are collected.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
		invocationdata.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, invocationdata);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
		String businessProcessName = (String) data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(TracerName + "ProcessName for SOA TT Filter = " +businessProcessName);
		}
		// only send if non null and has non-zero length
		if (businessProcessName != null && businessProcessName.length() > 0) {
			params.put("businessprocess", businessProcessName);
		}
	}

	/**
	 * Returns the same filter bit as SubprocessFinishTracer.
	 */
	protected long getFilterEnablerBit() {
		return 8L;
	}
}
