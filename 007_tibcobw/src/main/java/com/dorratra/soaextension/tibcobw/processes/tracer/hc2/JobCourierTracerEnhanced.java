/*
 * Instruments the start and end of a TIBCO BW job invocation to add per-process custom metrics on
 * top of the standard blame-point ones. These are an average response time, a
 * responses-per-interval count and a concurrent-invocation count. constructTransactionElement
 * builds a customWilyTransactionElement that holds the three custom repositories. doOnStartTrace
 * stores the job's wall-clock start time in the job's variables map, reached by reflection, and
 * raises the concurrent count. doOnEndTrace reports thrown errors. Once JobThreadlocal marks the
 * job as ended, it computes elapsed time from that stored start, updates the custom repositories
 * and clears the flag.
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
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class JobCourierTracerEnhanced extends BlamePointTracer implements
		IInvocationDataParameterCallback {
	/**
	 * Prefix passed to every TibcoPPException raised by the reflection helpers.
	 */
	private static final String TracerName = "JobCourierTracerEnanced: ";
	/**
	 * Instance state rewritten by constructTransactionElement whenever the showRunningMetric
	 * parameter is present, and otherwise left at its last value, false at first.
	 */
	private boolean showRunningMetric = false;
	private IModuleFeedbackChannel logger = null;
	public JobCourierTracerEnhanced(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * The parameter callback is attached to the invocation before delegating, so
	 * IInvocationDataParameterCallback_addParameters is called for it.
	 */
	public void ITracer_startTrace(int i, InvocationData id) {
		id.setParameterCallback(this);
		super.ITracer_startTrace(i, id);
	}

	/**
	 * Each custom name is the traced resource plus a fixed suffix, e.g. "Orders" gives
	 * "Orders:Concurrent Invocations".
	 */
	private String getCustomConcurrentMetricName(String packageTracedObject) {
		return packageTracedObject + ":Concurrent Invocations";
	}

	private String getCustomARTMetricName(String packageTracedObject) {
		return packageTracedObject + ":Average Response Time (ms)";
	}

	private String getCustomRPIMetricName(String packageTracedObject) {
		return packageTracedObject + ":Responses Per Interval";
	}

	protected WilyTransactionElement constructTransactionElement(Object key,
			String packageTracedObject, int blameStatus, boolean isStartTrace,
			ITransactionElement parent, IBlameTransactionElement currBlame,
			IBlameTransactionElement start, ProbeInformation probeInfo) {

		// The parameter is read again for every element built, so a change is picked up on the
		// next transaction element.
		String showRunningMetricAsString = this
				.getParameter("showRunningMetric");
		if (showRunningMetricAsString != null) {
			showRunningMetric = Boolean
					.parseBoolean(showRunningMetricAsString);
		}
		// Maps each repository to the metric array it feeds, and is handed to the transaction
		// element.
		Map metricRepositories = new HashMap(8);

		IRepository fRunningConcurrentInvocationRepository = null;
		IRepository fRunningTimerRepository = null;
		IRepository fRunningPerIntervalRepository = null;
		IRepository fRunningStallRepository = null;
		IRepository fRunningErrorRepository = null;

		// Custom metrics
		 IRepository fCustomTimerRepository = null;
		 IRepository fCustomPerIntervalRepository = null;
		IRepository fCustomConcurrentInvocationRepository = null;
		 AgentMetric[] customconcurrentMetric = null;
		 AgentMetric[] customTimerMetric = null;
		 AgentMetric[] customperIntervalMetric = null;
		
		
		IRepository existingcustomConc = null;
		TibcoBWUtils.getLogger().debug("jobCourierTracerEnhanced showRunningMetric is " + showRunningMetric);
		// Create Running Invocations metrics.
		if (showRunningMetric) {
			// add concurrent metric only once per probe
			AgentMetric[] metrics = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(packageTracedObject));
			fRunningConcurrentInvocationRepository = getSharedRepositoryNoSharedStructure(false);

			// If a repository is already registered for the same metric array, that one is
			// returned and reused, so every element with this name shares one concurrent counter.
			IRepository existing = WilyTransactionStructure
					.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
							metrics), fRunningConcurrentInvocationRepository);
			if (existing != null) {
				fRunningConcurrentInvocationRepository = existing;
			}
		}

		if (showRunningMetric) {
			AgentMetric[] metrics = createTimerMetric(getTimerMetricName(packageTracedObject));

			// Timer and per-interval repositories are registered through metricRepositories rather
			// than the global gatherer.
			fRunningTimerRepository = getAverageMetricRepository();
			metricRepositories.put(fRunningTimerRepository, metrics);
		}

		if (showRunningMetric) {
			AgentMetric[] metrics = createPerIntervalMetric(getPerIntervalMetricName(packageTracedObject));

			fRunningPerIntervalRepository = getCountQueuedRepository(true);
			metricRepositories.put(fRunningPerIntervalRepository, metrics);
		}

		// Stall and error metrics depend only on shouldForceStandardBlameMetrics, not on
		// showRunningMetric.
		if (shouldForceStandardBlameMetrics()) {
			AgentMetric[] stallsMetric = createStallsMetric(getStallsMetricName(packageTracedObject));
			fRunningStallRepository = getSharedRepositoryNoSharedStructure(false);

			metricRepositories.put(fRunningStallRepository, stallsMetric);

			AgentMetric[] errorsMetric = createErrorsMetric(getErrorsMetricName(packageTracedObject));

			fRunningErrorRepository = getCountQueuedRepository(true);

			metricRepositories.put(fRunningErrorRepository, errorsMetric);
		}
		
		// additional metrics - Custom Timer
		 customTimerMetric = createAdditionalTimerMetric(getCustomARTMetricName(packageTracedObject));
		 // The custom timer, per-interval and concurrent metrics are created on every call,
		 // whatever the value of showRunningMetric.
		 fCustomTimerRepository = getAverageMetricRepository();

		metricRepositories.put(fCustomTimerRepository, customTimerMetric);
		// additional metrics - Custom PerInterval
		 customperIntervalMetric = createAdditionalPerIntervalMetric(getCustomRPIMetricName(packageTracedObject));

		 fCustomPerIntervalRepository = getCountQueuedRepository(true);
		
		metricRepositories.put(fCustomPerIntervalRepository, customperIntervalMetric);
		
		// additional metrics - Custom Concurrent Invocation
		 customconcurrentMetric = createAdditionalConcurrentInvocationMetric(getCustomConcurrentMetricName(packageTracedObject));

		 fCustomConcurrentInvocationRepository = getSharedRepositoryNoSharedStructure(false);

		 // Same put-if-absent sharing as the running concurrent metric, so start increments and
		 // end decrements hit one counter per name.
		 existingcustomConc = WilyTransactionStructure
				.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
						customconcurrentMetric), fCustomConcurrentInvocationRepository);
		if (existingcustomConc != null) {
			fCustomConcurrentInvocationRepository = existingcustomConc;
		}
		

		customWilyTransactionElement wte = null;

		// With running metrics off, the standard timer, per-interval, concurrent, error and stall
		// repositories are passed as null, and only the custom ones are set.
		if (showRunningMetric) {
			
			wte = new customWilyTransactionElement(key, packageTracedObject, getBlameStatus(),
						true, parent, currBlame, null, metricRepositories,
						fRunningTimerRepository, fRunningPerIntervalRepository, 
						fRunningConcurrentInvocationRepository,  fRunningErrorRepository,
						fRunningStallRepository, probeInfo,fCustomTimerRepository, fCustomPerIntervalRepository, fCustomConcurrentInvocationRepository);
		
		} else {
			wte = new customWilyTransactionElement(key, packageTracedObject, getBlameStatus(),
						true, parent, currBlame, null, metricRepositories, null, null,null, null,
						null, probeInfo,fCustomTimerRepository, fCustomPerIntervalRepository, fCustomConcurrentInvocationRepository);
		}
		return wte;
	}

	// Updates the custom metrics once the job has ended.
	protected void updateCustomMetricsIfAny(WilyTransactionElement wte,
			InvocationData id,int idx) {
		
		// The invocation's hash code is the key for the concurrent decrease, matching the key used
		// for the increase in doOnStartTrace.
		int hashcode=id.hashCode();

		String componentname = id.getComponentNameAt(idx);
		TibcoBWUtils.getLogger().debug("ENd of thread "+componentname);
		// True only after JobIfKilledTracer has started on this thread; otherwise nothing is
		// recorded and the flag is left as it is.
		boolean haveEnd = JobThreadlocal.isEnd();
		if(haveEnd){
		// The job object is the traced method's first argument.
		Object jobObject = id.getInvocationParameterAsObject(0);

		// The cast depends on the start blame point having been built by
		// constructTransactionElement above.
		customWilyTransactionElement cc=(customWilyTransactionElement)wte;
		HashMap  variablesMap = null;
		variablesMap=getCtx(id,jobObject);
		
		// The start time is present only if doOnStartTrace stored it for this job; if the map or
		// key is missing, no metric is updated but the flag is still cleared.
		if((variablesMap!=null) && variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey")){
		String processStartTime=(String) variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
		long startTimeLong=Long.valueOf(processStartTime).longValue();
		long endTimeLong=id.getWallClockFinishTime();
		// Example: stored start "1000" and finish 1250 give an elapsed time of 250 ms for the
		// whole job.
		long elapsed=endTimeLong-startTimeLong;

		
		
		IRepository customTimerSds=cc.getCustomTimerSds();
		if(customTimerSds!=null){

		customTimerSds.update(getUpdater(),elapsed, startTimeLong, endTimeLong);
		}
		IRepository customPerIntervalSds=cc.getCustomPerIntervalSds();
		if(customPerIntervalSds != null){
			// Counts one response for the interval covering the job's start to finish.
			customPerIntervalSds.update(getIncreaser(), 0, startTimeLong, endTimeLong);
		}
		
		IRepository cin = cc.getCustomConcurrentSds();
		if(cin != null){
		// Lowers the concurrent count raised at job start, using the same hash key.
		cin.update(getDecreaser(), 0, endTimeLong, hashcode);
		}
		}
		// Cleared here so the next job on this thread is not treated as ended.
		JobThreadlocal.removeEndTh();
		}

	}
	
	
	/**
	 * Standard WilyTransactionElement plus three custom repositories; each may be null, and
	 * callers check before updating.
	 */
	private static class customWilyTransactionElement extends
			WilyTransactionElement {
		private IRepository customTimerSds = null;
		private IRepository customPerIntervalSds = null;
		private IRepository customConcurrentSds=null;
		public customWilyTransactionElement(Object key, String componentName,
				int blameStatus, boolean isStartTrace, ITransactionElement parent,
				IBlameTransactionElement previous, IBlameTransactionElement start,
				Map agentMetrics, IRepository fTimerDataStructure,
				IRepository fPerIntervalDataStructure,
				IRepository fConcurrentInvocationDataStructure,
				IRepository fErrorsDataStructure, IRepository fStallsDataStructure,
				ProbeInformation probeInfo, IRepository customTimerSds,
				IRepository customPerIntervalSds, IRepository customConcurrentSds) {
			super(key, componentName, blameStatus, isStartTrace, parent,
					previous, start, agentMetrics, fTimerDataStructure,
					fPerIntervalDataStructure, fConcurrentInvocationDataStructure,
					fErrorsDataStructure, fStallsDataStructure, probeInfo, false,
					false);
	   		this.customTimerSds=customTimerSds;
			this.customPerIntervalSds=customPerIntervalSds;
			this.customConcurrentSds=customConcurrentSds;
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
	static final CopyOnWriteArraySet kStaticRepository= new CopyOnWriteArraySet();
	/**
	 * Returns bit 3, value 8.
	 */
	protected long getFilterEnablerBit() {
		return 1 << 3;
	}
	/**
	 * The superclass handles end-of-trace first, then thrown errors are reported, and last the
	 * custom metrics are taken from the start blame point of this transaction.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement element, ITransactionElement transactionElement) {
		InvocationData data = (InvocationData) element;
		super.doOnEndTrace(tracerIndex, element, transactionElement);
		if (data.hasInvocationThrownException()) {
			String componentname = data.getComponentNameAt(tracerIndex);
			Throwable error = null;
			String errorMessage = null;
				error = data.getInvocationThrownException();
				// The component name is joined to the exception message with no separator.
				errorMessage = componentname + error.getMessage();
			ErrorFeature.constructAndSendErrorSnapshotToServer(data,
					errorMessage, getAgent());
			ErrorFeature.decorateTransactionsWithError(data, errorMessage);
			ErrorFeature.incrementErrorMetric(data);

		}

		WilyTransactionElement we = ((WilyTransactionElement) transactionElement);

		// The custom repositories live on the element that started the trace, not on the current
		// one.
		WilyTransactionElement start = (WilyTransactionElement) we
				.getStartTraceBlamePoint();
		updateCustomMetricsIfAny(start, data,tracerIndex);

	}

	/**
	 * Adds "businessprocess" to the parameter map only when a non-empty process name was stored in
	 * the invocation data.
	 */
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData data, Map parameterMap) {

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		String businessProcessName = (String) data
				.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
		if (isDebugEnabled)
			TibcoBWUtils.getLogger().debug(
					"JobCourierTracer: ProcessName for SOA TT Filter = "
							+ businessProcessName);
		if (businessProcessName != null && businessProcessName.length() > 0) {
			parameterMap.put("businessprocess", businessProcessName);
		}

	}
	/**
	 * Prefers the map cached in the invocation under "Context_M" and otherwise reads the job's map
	 * by reflection; any failure, including a wrong type, returns null.
	 */
	public HashMap getCtx(InvocationData data,
			Object jobObject){
		HashMap  variablesMap = null;
		 
		Object variablesMapobj=data.get("Context_M");
		try{
		if(variablesMapobj==null){
			variablesMap=getJobHashMap(
					jobObject);

		}else {
			variablesMap=(HashMap) variablesMapobj;
		}
		}catch(Exception ignore){
			
		}
		return variablesMap;
	}
	/**
	 * Records the job start only once per job: the start-time key is written the first time and
	 * later invocations find it and skip both the write and the concurrent increase.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement element, ITransactionElement transactionElement){
		WilyTransactionElement wte = (WilyTransactionElement) transactionElement;

		InvocationData id = (InvocationData) element;
		int hash=id.hashCode();
		Object jobObject = id.getInvocationParameterAsObject(0);
		boolean isStart=wte.isStartTrace();
		HashMap  variablesMap = (HashMap) getJobsMap(
				id,jobObject,isStart);

		// False when no map could be obtained or the start time is already recorded.
		boolean have =variablesMap != null && !variablesMap.containsKey(
				"com.dorratra.soaextension.tibcobw.BPstarttimeKey");
		long startTime=id.getWallClockStartTime();
		if(have){

			variablesMap.put("com.dorratra.soaextension.tibcobw.BPstarttimeKey", String.valueOf(startTime));

			// The increase is skipped for elements that are not the custom type, so only custom
			// elements hold a concurrent repository.
			if (wte instanceof customWilyTransactionElement) {
				customWilyTransactionElement cc=
						(customWilyTransactionElement)wte;
			IRepository cin = cc.getCustomConcurrentSds();
			if(cin != null){

			cin.update(getIncreaser(),0, startTime, hash);
			}
			}
			try {
				// The map, which may be newly created, is written back to the job so later
				// invocations of the same job find the stored start time.
				setJobHashMap(jobObject,variablesMap);
			} catch (TibcoPPException e) {
				e.printStackTrace();
			}
		}

		super.doOnStartTrace(tracerIndex, element, transactionElement);
	}

	/**
	 * On a start trace, the job's map, or a new empty one, is cached in the invocation under
	 * "Context_M" for getCtx to find at end; other traces only look it up and may get null.
	 */
	private Map getJobsMap(InvocationData id, Object jobObject,boolean isStart) {
		Map variablesMap = null;
		try {
			if (isStart) {
				variablesMap = getJobHashMap(
						jobObject);
				if (variablesMap == null) {
					variablesMap = new HashMap();
				}
				id.put("Context_M", variablesMap);
			} else {
				variablesMap=getCtx(id, jobObject);
			}
		} catch (TibcoPPException e) {
			e.printStackTrace();
		}
		return variablesMap;
	}

	/**
	 * Return Job hashMap
	 */
	private HashMap getJobHashMap(Object createdJobObject)
			throws TibcoPPException {
		HashMap variablesMap = null;
		try {

			// Reads the job's map field through the cached reflective field; a null field gives
			// null, and any failure is wrapped in TibcoPPException.
			variablesMap = (HashMap) TibcoReflectionCache.getF_Job_M(
					createdJobObject).get(createdJobObject);

		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		}
		return variablesMap;
	}
	/**
	 * Replaces the job's map field by reflection; failures are wrapped in TibcoPPException.
	 */
	private void setJobHashMap(Object createdJobObject,
			HashMap variablesMap) throws TibcoPPException {
		try {
			//Set the job map object to job.
			TibcoReflectionCache.getF_Job_M(
					createdJobObject).set(createdJobObject, variablesMap);

		} catch (Exception e) {
			throw new TibcoPPException(TracerName, e.getMessage());
		}
	}

	/**
	 * The blame key depends only on the component name of the invocation.
	 */
	@Override
	protected Object getBlameKey(InvocationData invocationData) {

		ABlameComponent key = ABlameComponent
				.getInstance(getComponentName(invocationData));
		return key;
	}

}
