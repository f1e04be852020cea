/*
 * Records job-level blame metrics, including a job's elapsed time measured from a start time kept
 * inside the job's own variables map. constructTransactionElement builds each blame element with
 * standard and custom repositories. doOnStartTrace stores the start time once per job map and
 * raises the custom concurrent count. doOnEndTrace reports any thrown exception as an error. When
 * JobThreadlocal reports an end, it reads that start time back and updates the custom timer and
 * per-interval repositories and lowers the concurrent count. The "Context_M" entry in the
 * InvocationData caches the job map between start and end so it is not read again by reflection.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArraySet;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.processes.tracer.JobThreadlocal;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the parameter callback itself, so the same instance both traces the invocation and
 * adds the business process parameter to it.
 */
public class JobCourierTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	private static final String TracerName = "JobCourierTracer: ";
	/**
	 * Defaults to false. It is overwritten from the "showRunningMetric" parameter on each element
	 * construction, and keeps its previous value when that parameter is absent.
	 */
	private boolean showRunningMetric = false;

	public JobCourierTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Attaches this tracer as the data's parameter callback before the base start-trace logic runs
	 * for the invocation.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		data.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, data);
	}

	/**
	 * Custom names append a suffix to the component name, for example "Job" becomes
	 * "Job:Concurrent Invocations". They stay separate from the standard names built by the
	 * get*MetricName helpers.
	 */
	private String getCustomConcurrentMetricName(String componentName) {
		return componentName + ":Concurrent Invocations";
	}
	private String getCustomARTMetricName(String componentName) {
		return componentName + ":Average Response Time (ms)";
	}
	private String getCustomRPIMetricName(String componentName) {
		return componentName + ":Responses Per Interval";
	}
	
	@Override
	protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
			boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, ProbeInformation info) {

		// Parsed with Boolean.parseBoolean, so any value other than a case-insensitive "true"
		// turns the running metrics off.
		String param = getParameter("showRunningMetric");
		if (param != null) {
			showRunningMetric = Boolean.parseBoolean(param);
		}

		// Maps each repository to the metric array it updates. The two concurrent metrics are not
		// added here; they are registered in the global gatherer instead.
		Map metrics = new HashMap(8);

		IRepository runningConcurrentSds = null;
		IRepository runningExistingSds = null;
		IRepository runningTimerSds = null;
		IRepository runningPerIntervalSds = null;
		IRepository stallSds = null;
		IRepository errorsSds = null;
		IRepository timerSds = null;
		IRepository perIntervalSds = null;
		IRepository concurrentSds = null;
		IRepository existingConcurrentSd = null;

		AgentMetric[] runningConcurrentMetric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(componentName));
		runningConcurrentSds = getSharedRepositoryNoSharedStructure(false);
		// A non-null return is used in place of the fresh repository, so elements for the same
		// metric array share one concurrent counter.
		runningExistingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
				new AAgentMetricArray(runningConcurrentMetric), runningConcurrentSds);
		
		if (runningExistingSds != null) {
			runningConcurrentSds = runningExistingSds;
		}

		AgentMetric[] runningTimerMetric = createTimerMetric(getTimerMetricName(componentName));
		runningTimerSds = BlamePointTracer.getAverageMetricRepository();
		metrics.put(runningTimerSds, runningTimerMetric);
	
		AgentMetric[] runningPerIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(componentName));
		runningPerIntervalSds = BlamePointTracer.getCountQueuedRepository(true);
		metrics.put(runningPerIntervalSds, runningPerIntervalMetric);

		// Outside this branch, stallSds and errorsSds stay null and reach the element as null.
		if (shouldForceStandardBlameMetrics()) {
			AgentMetric[] stallMetric = createStallsMetric(getStallsMetricName(componentName));
			stallSds = getSharedRepositoryNoSharedStructure(false);
			metrics.put(stallSds, stallMetric);

			AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(componentName));
			errorsSds = BlamePointTracer.getCountQueuedRepository(true);
			metrics.put(errorsSds, errorMetric);
		}

		AgentMetric[] timerMetric = createAdditionalTimerMetric(getCustomARTMetricName(componentName));
		timerSds = BlamePointTracer.getAverageMetricRepository();

		metrics.put(timerSds, timerMetric);

		AgentMetric[] perIntervalMetric = createAdditionalPerIntervalMetric(getCustomRPIMetricName(componentName));
		perIntervalSds = BlamePointTracer.getCountQueuedRepository(true);
		metrics.put(perIntervalSds, perIntervalMetric);

		// Registered the same way as the running concurrent metric, so increments made at start
		// and decrements made at end land in one shared repository.
		AgentMetric[] concurrentMetric = createAdditionalConcurrentInvocationMetric(getCustomConcurrentMetricName(componentName));
		concurrentSds = getSharedRepositoryNoSharedStructure(false);
		existingConcurrentSd = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
				new AAgentMetricArray(concurrentMetric), concurrentSds);
		if (existingConcurrentSd != null) {
			concurrentSds = existingConcurrentSd;
		}

		customWilyTransactionElement result = null;

		// When showRunningMetric is off, the running repositories are passed as null (stalls and
		// errors, when forced, are kept). Only the custom timer, per-interval and concurrent
		// metrics are then updated.
		if (showRunningMetric) {
			// Every element is built with isStartTrace set to true, the tracer's getBlameStatus(),
			// and a null start. The blameStatus, isStartTrace and start arguments are not used.
			result = new customWilyTransactionElement(key, componentName, getBlameStatus(), true, parent,
					previous, null, metrics, runningTimerSds, runningPerIntervalSds, runningConcurrentSds, errorsSds, stallSds, info,
					timerSds, perIntervalSds, concurrentSds);
		} else {
			result = new customWilyTransactionElement(key, componentName, getBlameStatus(), true, parent,
					previous, null, metrics, null, null, null, errorsSds, stallSds, info,
					timerSds, perIntervalSds, concurrentSds);
		}
		return result;
	}


	/**
	 * Computes elapsed time as the invocation's wall-clock finish minus the start time stored in
	 * the job map. For example, a stored "1000" and a finish of 1250 give 250 for the timer. The
	 * cast assumes wte was built by constructTransactionElement.
	 */
	protected void updateCustomMetricsIfAny(WilyTransactionElement wte, InvocationData data, int index) {
		
		int hashcode = data.hashCode();
		String componentname = data.getComponentNameAt(index);
		// Logged on every call, before the end check.
		this.getAgent().IAgent_getModuleFeedback().debug("ENd of thread "+componentname);
		// Custom metrics are only recorded when JobThreadlocal marks the end of the job. The flag
		// is cleared once the end is handled, whether or not a start-time entry was found.
		if(JobThreadlocal.isEnd()) {
			// Parameter 0 is the job object. getCtx uses the "Context_M" map cached at start trace
			// when present, and otherwise reads the job's field.
			Object createdJobObject = data.getInvocationParameterAsObject(0);
			customWilyTransactionElement customElement = (customWilyTransactionElement)wte;
			HashMap variablesMap = null;
			variablesMap = getCtx(data, createdJobObject);
			
			if (variablesMap != null && variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey")) {
				String startTime = (String) variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
				// A stored value that is not a decimal number makes Long.valueOf throw
				// NumberFormatException.
				long startedTime = Long.valueOf(startTime);
				long endTime = data.getWallClockFinishTime();
				long elapsedTime = endTime - startedTime;
	
				IRepository customTimerSds = customElement.getCustomTimerSds();
				if (customTimerSds != null) {
					customTimerSds.update(BlamePointTracer.getUpdater(), elapsedTime, startedTime, endTime);
				}
	
				IRepository customPerIntervalSds = customElement.getCustomPerIntervalSds();
				if (customPerIntervalSds != null) {
					customPerIntervalSds.update(BlamePointTracer.getIncreaser(), 0, startedTime, endTime);
				}
	
				IRepository concurrentSds = customElement.getCustomConcurrentSds();
				if (concurrentSds != null) {
					// Pairs with the increase in doOnStartTrace. Both calls pass the data's
					// hashCode as the last argument.
					concurrentSds.update(BlamePointTracer.getDecreaser(), 0, endTime, hashcode);
				}
		}
			JobThreadlocal.removeEndTh();
	}	
	}
	
	/**
	 * The base end-trace logic runs first. After that, a thrown exception is reported with a
	 * message made of the component name followed directly by the exception message, for example
	 * "Job" and "timeout" give "Jobtimeout".
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		InvocationData data = (InvocationData) elementData;

		super.doOnEndTrace(tracerIndex, elementData, element);
		if (data.hasInvocationThrownException()) {
			String componentname = data.getComponentNameAt(tracerIndex);
			Throwable error = null;
			String errorMessage = null;
				error = data.getInvocationThrownException();
				errorMessage = componentname + error.getMessage();
			ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
			ErrorFeature.decorateTransactionsWithError(data, errorMessage);
			ErrorFeature.incrementErrorMetric(data);
		}

		// Custom metrics are updated on the start-trace blame point, because that element holds
		// the custom repositories.
		WilyTransactionElement wilyElement = (WilyTransactionElement) element;
		WilyTransactionElement start = (WilyTransactionElement) wilyElement.getStartTraceBlamePoint();
		updateCustomMetricsIfAny(start, data, tracerIndex);
	}

	/**
	 * Adds "businessprocess" only when the data holds a non-empty process name, so filters never
	 * see a null or empty value.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		String businessProcessName = (String) data.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");

		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(TracerName + "ProcessName for SOA TT Filter = " + businessProcessName);
		}

		if (businessProcessName != null && businessProcessName.length() > 0) {

			params.put("businessprocess", businessProcessName);
		}
	}
	
	/**
	 * Returns null when neither source yields a map. Any exception, including a failed cast or a
	 * failed reflective read, is swallowed, and updateCustomMetricsIfAny then skips the update.
	 */
	public HashMap getCtx(InvocationData data, Object createdJobObject) {
		HashMap variablesMap = null;
			Object variablesMapobj = data.get("Context_M");
		
		try {
			if (variablesMapobj == null) {
				variablesMap = getJobHashMap(createdJobObject);
			} else {
				variablesMap = (HashMap) variablesMapobj;
			}
		} catch (Exception e) {
		}
		return variablesMap;
	}

	/**
	 * Custom work is done before the base start-trace logic.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {

		WilyTransactionElement wilyElement = (WilyTransactionElement) element;
		InvocationData data = (InvocationData) elementData;
		int hashcode = data.hashCode();
		Object createdJobObject = data.getInvocationParameterAsObject(0);

		// The job map is looked up only when the element is a start trace. Otherwise the cached or
		// stored map is reused.
		HashMap variablesMap = (HashMap) getJobsMap(data, createdJobObject, wilyElement.isStartTrace());
		// True only for a non-null map without a start time. A null map skips the whole block.
		boolean bpStartTimeKeyNotExists = variablesMap != null && !variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
		long startTime = data.getWallClockStartTime();

		if (bpStartTimeKeyNotExists) {

			// Stored as a decimal string, written only once per map. A later start trace on the
			// same job keeps the first time and does not raise the concurrent count again.
			variablesMap.put("com.dorratra.soaextension.tibcobw.BPstarttimeKey", ("" + startTime));
			if (wilyElement instanceof customWilyTransactionElement) {
				IRepository concurrentSds = ((customWilyTransactionElement) wilyElement)
						.getCustomConcurrentSds();
				if (concurrentSds != null) {
					concurrentSds.update(BlamePointTracer.getIncreaser(), 0, startTime, hashcode);
				}
			}
		
			try {
				// Writes the map back to the job's field, so a newly created map is kept on the
				// job and can be found at end trace even without the cache.
				setJobHashMap(createdJobObject, variablesMap);
			} catch (TibcoPPException e) {				
				e.printStackTrace();
			}
		}
		super.doOnStartTrace(tracerIndex, elementData, element);
	}
	
	
	/**
	 * On a start trace, a missing job map is replaced by a new empty HashMap, which is cached
	 * under "Context_M". If the reflective read fails, the trace is printed, nothing is cached,
	 * and null is returned.
	 */
	private Map getJobsMap(InvocationData data, Object jobObject, boolean startTrace) {
		Map variablesMap = null;
		try {
			if (startTrace) {
				variablesMap = getJobHashMap(jobObject);
				if (variablesMap == null) {
					variablesMap = new HashMap();
				}
				data.put("Context_M", variablesMap);		
			}else{
				variablesMap = getCtx(data, jobObject);
			}
		} catch (TibcoPPException e) {
			e.printStackTrace();
		}
		return variablesMap;
	}
	
	/**
	 * Reads the job's map field through TibcoReflectionCache. Any failure, including a value that
	 * is not a HashMap, is rethrown as a TibcoPPException carrying the tracer name and the cause's
	 * message.
	 */
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {				
		HashMap variablesMap = null;
			try {
				variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);									
			} catch (Exception e) {
				throw new TibcoPPException(TracerName, e.getMessage());				
			}
		return variablesMap;							
	}
	
	/**
	 * Writes the map into the same reflected field, wrapping failures the same way as
	 * getJobHashMap.
	 */
	private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException {				
			try {
				TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject, variablesMap); 
			} catch (Exception e) {
				throw new TibcoPPException(TracerName, e.getMessage());				
			}
	}
	
	/**
	 * Extends the standard element with three custom repositories that the tracer reads at start
	 * and end. Any of them may be null, and callers check for that before updating.
	 */
	private static class customWilyTransactionElement extends WilyTransactionElement {

		private IRepository customTimerSds;
		private IRepository customPerIntervalSds;
		private IRepository customConcurrentSds;

		public customWilyTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,
				ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
				Map agentMetrics, IRepository fTimerDataStructure, IRepository fPerIntervalDataStructure,
				IRepository fConcurrentInvocationDataStructure, IRepository fErrorsDataStructure,
				IRepository fStallsDataStructure, ProbeInformation info, IRepository customTimerSds,
				IRepository customPerIntervalSds, IRepository customConcurrentSds) {
			super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics,
					fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure,
					fErrorsDataStructure, fStallsDataStructure, info, false, false);

			this.customTimerSds = null;
			this.customPerIntervalSds = null;
			this.customConcurrentSds = null;

			this.customTimerSds = customTimerSds;
			this.customPerIntervalSds = customPerIntervalSds;
			this.customConcurrentSds = customConcurrentSds;
		}

		public IRepository getCustomTimerSds() {
			return customTimerSds;
		}

		public IRepository getCustomPerIntervalSds() {
			return customPerIntervalSds;
		}

		public IRepository getCustomConcurrentSds() {
			return customConcurrentSds;
		}

	}
	
	static final CopyOnWriteArraySet kStaticRepository = new CopyOnWriteArraySet();
	
	protected long getFilterEnablerBit() {
		return 8L;
	}

	/**
	 * Blame elements are keyed by the component name of the invocation's data.
	 */
	protected Object getBlameKey(InvocationData data) {
		return ABlameComponent.getInstance(getComponentName(data));
	}

}
