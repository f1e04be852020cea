/*
 * Blame-point tracer for job-courier calls that adds response-time, responses-per-interval and
 * concurrency metrics spanning a whole job, on top of the standard blame metrics. On start,
 * doOnStartTrace reads the job's variables map by reflection and caches it in the invocation data
 * under "Context_M". When no start time is stored yet, it records one in the map, increments the
 * custom concurrency counter and writes the map back to the job. On end, doOnEndTrace reports any
 * thrown exception. It then calls updateCustomMetricsIfAny, which acts only when
 * JobThreadlocal.isEnd() is true: it turns the stored start time into an elapsed time, counts a
 * response and decrements concurrency. constructTransactionElement attaches the custom
 * repositories to each element, and the showRunningMetric parameter decides whether the built-in
 * running metrics are created too.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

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
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class JobCourierTracerEnhanced extends BlamePointTracer implements IInvocationDataParameterCallback
{
	/**
	 * Prefix given to every TibcoPPException thrown by the job-map reflection helpers.
	 */
	private static final String TRACER_NAME = "JobCourierTracerEnanced: ";

	/**
	 * Per-instance flag, refreshed from the "showRunningMetric" parameter on each
	 * constructTransactionElement call.
	 */
	private boolean showRunningMetric = false; /* Default is hidden. */

	/**
	 * Constructor
	 * 
	 * @param agent
	 *            Agent
	 * @param parameters
	 *            Attribute listing
	 * @param probeIdentification
	 *            Probe info
	 * @param sampleTracedObject
	 *            Traced object
	 */
	public JobCourierTracerEnhanced(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	/**
	 * Registers this tracer as parameter callback, then starts tracing.
	 * 
	 * @param componentIndex
	 *            The depth on the semantic stack to start tracing
	 * @param data
	 *            Invocation data cursor
	 */
	public void ITracer_startTrace(int componentIndex, InvocationData data)
	{
		// Set before delegating, so the invocation data already holds this callback when the
		// superclass start runs.
		data.setParameterCallback(this);
		super.ITracer_startTrace(componentIndex, data);
	}

	/**
	 * Each custom metric name is the resource name plus a fixed suffix, e.g. "Proc" gives
	 * "Proc:Concurrent Invocations", "Proc:Average Response Time (ms)" and "Proc:Responses Per
	 * Interval".
	 */
	private String getCustomConcurrentMetricName(String resourceName)
	{
		return resourceName + ":Concurrent Invocations";
	}

	private String getCustomARTMetricName(String resourceName)
	{
		return resourceName + ":Average Response Time (ms)";
	}

	private String getCustomRPIMetricName(String resourceName)
	{
		return resourceName + ":Responses Per Interval";
	}

	/**
	 * Builds the transaction element for a blame point; it carries the three custom repositories
	 * that the start and end traces later read back. The blameFlag, startTypeBool and
	 * startTypeCond arguments are replaced by getBlameStatus(), true and null.
	 */
	protected WilyTransactionElement constructTransactionElement(
            Object key, 
            String dataKey, 
            int blameFlag,
            boolean startTypeBool, 
            ITransactionElement parent,
            IBlameTransactionElement queuedTransactionElement, 
            IBlameTransactionElement startTypeCond,
            ProbeInformation probeInformation)
	{
		// An absent parameter keeps the previous value; Boolean.parseBoolean yields true only for
		// "true" in any letter case, so any other text hides the running metrics.
		String showRunningMetric1 = getParameter("showRunningMetric");
		if (showRunningMetric1 != null)
		{
			this.showRunningMetric = Boolean.parseBoolean(showRunningMetric1);
		}
		// Maps each repository to the metric array it feeds and is handed to the element as its
		// agentMetrics.
		Map metrics = new HashMap(8);
		/* Create original metrics */
		IRepository fConcurrentInvocationDataStructure = null;
		IRepository existingConcurrentInvocationDataStructure = null;
		IRepository fTimerDataStructure = null;
		IRepository fPerIntervalDataStructure = null;
		IRepository fStallsDataStructure = null;
		IRepository fErrorsDataStructure = null;
		/* Custom */
		IRepository customTimerSds = null;
		IRepository customPerIntervalSds = null;
		IRepository customConcurrentSds = null;
		IRepository existingCustomConcurrentSds = null;

		/*
		 * Show/hide running concurrent, ART & RPI depending on visibility of
		 * built in
		 */
		TibcoBWUtils.getLogger().debug("jobCourierTracerEnhanced showRunningMetric is " + this.showRunningMetric);
		if (showRunningMetric)
		{
			// A non-null return from putIntoGlobalGathererIfAbsent is taken as a repository
			// already registered for these metrics, and that one is used instead, so elements
			// built for the same name share one counter.
			AgentMetric[] concurrentInvocationMetrics = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(dataKey));
			fConcurrentInvocationDataStructure = getSharedRepositoryNoSharedStructure(false);
			existingConcurrentInvocationDataStructure = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(concurrentInvocationMetrics),
			                                                                                                 fConcurrentInvocationDataStructure);
			if (existingConcurrentInvocationDataStructure != null)
			{
				fConcurrentInvocationDataStructure = existingConcurrentInvocationDataStructure;
			}
		}
		if (showRunningMetric)
		{
			AgentMetric[] timerMetrics = createTimerMetric(getTimerMetricName(dataKey));
			fTimerDataStructure = BlamePointTracer.getAverageMetricRepository();
			metrics.put(fTimerDataStructure, timerMetrics);
		}
		if (showRunningMetric)
		{
			AgentMetric[] perIntervalMetrics = createPerIntervalMetric(getPerIntervalMetricName(dataKey));
			fPerIntervalDataStructure = BlamePointTracer.getCountQueuedRepository(true);
			metrics.put(fPerIntervalDataStructure, perIntervalMetrics);
		}
		// Stalls and errors follow shouldForceStandardBlameMetrics rather than showRunningMetric,
		// so they can exist while the running metrics are hidden.
		if (shouldForceStandardBlameMetrics())
		{
			AgentMetric[] stallsMetrics = createStallsMetric(getStallsMetricName(dataKey));
			fStallsDataStructure = getSharedRepositoryNoSharedStructure(false);
			metrics.put(fStallsDataStructure, stallsMetrics);
			AgentMetric[] errorsMetrics = createErrorsMetric(getErrorsMetricName(dataKey));
			fErrorsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
			metrics.put(fErrorsDataStructure, errorsMetrics);
		}

		// The custom metrics are created on every call, whatever showRunningMetric says.
		AgentMetric[] customTimerMetrics = createAdditionalTimerMetric(getCustomARTMetricName(dataKey));
		customTimerSds = BlamePointTracer.getAverageMetricRepository();
		metrics.put(customTimerSds, customTimerMetrics);
		AgentMetric[] customPerIntervalMetrics = createAdditionalPerIntervalMetric(getCustomRPIMetricName(dataKey));
		customPerIntervalSds = BlamePointTracer.getCountQueuedRepository(true);
		metrics.put(customPerIntervalSds, customPerIntervalMetrics);
		AgentMetric[] customConcurrentInvocationMetrics = createAdditionalConcurrentInvocationMetric(getCustomConcurrentMetricName(dataKey));
		customConcurrentSds = getSharedRepositoryNoSharedStructure(false);
		// The same register-or-reuse step as for the built-in concurrency metric, so every element
		// for a given name holds one shared custom concurrency repository.
		existingCustomConcurrentSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(customConcurrentInvocationMetrics),
		                                                                                   customConcurrentSds);
		if (existingCustomConcurrentSds != null)
		{
			customConcurrentSds = existingCustomConcurrentSds;
		}
		CustomWilyTransactionElement srTransResponder = null;

		// In the hidden case the running repositories are null; stalls and errors, when forced, are
		// kept, so a handled job error counts on the element.
		if (showRunningMetric)
		{
			// Visible case: all built-in repositories prepared above are passed through.
			srTransResponder = new CustomWilyTransactionElement(key,
			                                                    dataKey,
			                                                    getBlameStatus(),
			                                                    true,
			                                                    parent,
			                                                    queuedTransactionElement,
			                                                    null,
			                                                    metrics,
			                                                    fTimerDataStructure,
			                                                    fPerIntervalDataStructure,
			                                                    fConcurrentInvocationDataStructure,
			                                                    fErrorsDataStructure,
			                                                    fStallsDataStructure,
			                                                    probeInformation,
			                                                    customTimerSds,
			                                                    customPerIntervalSds,
			                                                    customConcurrentSds);
		}
		else
		{
			// Hidden case: the timer, per-interval and concurrency slots get null, while errors,
			// stalls and the three custom repositories are still passed.
			srTransResponder = new CustomWilyTransactionElement(key,
			                                                    dataKey,
			                                                    getBlameStatus(),
			                                                    true,
			                                                    parent,
			                                                    queuedTransactionElement,
			                                                    null,
			                                                    metrics,
			                                                    null,
			                                                    null,
			                                                    null,
			                                                    fErrorsDataStructure,
			                                                    fStallsDataStructure,
			                                                    probeInformation,
			                                                    customTimerSds,
			                                                    customPerIntervalSds,
			                                                    customConcurrentSds);
		}

		return (WilyTransactionElement) srTransResponder;
	}

	/**
	 * Records the job-level metrics using the custom repositories of te. This works only when
	 * JobThreadlocal.isEnd() is true and the job map holds a start time. The first invocation
	 * parameter is taken as the job object.
	 */
	protected void updateCustomMetricsIfAny(WilyTransactionElement te, InvocationData invData, int componentIndex)
	{
		// Passed as the last argument of the concurrency decrement, as doOnStartTrace does with
		// its own invocation data on increment.
		int hashcode = invData.hashCode();
		String componentname = invData.getComponentNameAt(componentIndex);
		TibcoBWUtils.getLogger().debug("ENd of thread " + componentname);
		if (JobThreadlocal.isEnd())
		{
			Object createdJobObject = invData.getInvocationParameterAsObject(0);
			CustomWilyTransactionElement customWilyTransactionElement = (CustomWilyTransactionElement) te;
			HashMap variablesMap = null;
			// getCtx prefers the map cached under "Context_M" and falls back to reading it from
			// the job, returning null if that read fails.
			variablesMap = (HashMap) getCtx(invData, createdJobObject);
			if ((variablesMap != null) && variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey"))
			{
				String v = (String) variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
				// The value was written by doOnStartTrace as a decimal string. For example, a
				// stored "1000" and a finish time of 1250 give an elapsed time of 250.
				long startedTime = Long.parseLong(v);
				long endTime = invData.getWallClockFinishTime();
				long elapsedTime = endTime - startedTime;
				IRepository customTimerSds = customWilyTransactionElement.getCustomTimerSds();
				if (customTimerSds != null)
				{
					// The timer receives the elapsed time along with the start and end stamps.
					customTimerSds.update(getUpdater(), elapsedTime, startedTime, endTime);
				}
				IRepository customPerIntervalSds = customWilyTransactionElement.getCustomPerIntervalSds();
				if (customPerIntervalSds != null)
				{
					/* Increase RPI invocation count */
					customPerIntervalSds.update(getIncreaser(), 0, startedTime, endTime);
				}
				IRepository cin = customWilyTransactionElement.getCustomConcurrentSds();
				if (cin != null)
				{
					/* Decrement concurrent invocation count */
					cin.update(getDecreaser(), 0, endTime, hashcode);
				}
			}
			// The end marker is cleared after the updates, and also when the map or key is
			// missing.
			JobThreadlocal.removeEndTh();
		}
	}

	/**
	 * Runs the superclass end handling first, then error reporting, then the job-level custom
	 * metrics, and finally consumeComponentId.
	 */
	public void doOnEndTrace(int componentIndex, IStackElement stackElementData, ITransactionElement txnElement)
	{
		InvocationData invData = (InvocationData) stackElementData;
		/* All of above from parent first: */
		super.doOnEndTrace(componentIndex, stackElementData, txnElement);
		/* Report errors */
		if (invData.hasInvocationThrownException())
		{

			// The component name is joined to the message with no separator, e.g. "Proc" and
			// "boom" give "Procboom"; a null message gives "Procnull".
			String componentname = invData.getComponentNameAt(componentIndex);
			Throwable error = null;
			String errorMessage = null;
			error = invData.getInvocationThrownException();
			errorMessage = componentname + error.getMessage();
			ErrorFeature.constructAndSendErrorSnapshotToServer(invData, errorMessage, this.getAgent());
			ErrorFeature.decorateTransactionsWithError(invData, errorMessage);
			ErrorFeature.incrementErrorMetric(invData);
		}
		/* custom updates from value computed in start tracer */
		WilyTransactionElement we = (WilyTransactionElement) txnElement;
		// The custom repositories are read from the element that started the trace;
		// updateCustomMetricsIfAny casts it to CustomWilyTransactionElement.
		WilyTransactionElement start = (WilyTransactionElement) we.getStartTraceBlamePoint();
		updateCustomMetricsIfAny(start, invData, componentIndex);
		consumeComponentId(invData);
	}

	/**
	 * Adds transaction attributes, if any.
	 * 
	 * @param invData
	 *            Invocation data
	 * @param parameters
	 *            Parameters list
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invData, Map parameters)
	{

		// Adds a "businessprocess" transaction attribute only when a non-empty process name is
		// stored in the invocation data.
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		String businessProcessName = (String) invData.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
		if (isDebugEnabled)
		{
			TibcoBWUtils.getLogger().debug("JobCourierTracer: ProcessName for SOA TT Filter = " + businessProcessName);
		}
		if ((businessProcessName != null) && (businessProcessName.length() > 0))
		{
			parameters.put("businessprocess", businessProcessName);
		}
	}

	/**
	 * Returns the job variables map, using the copy cached under "Context_M" when present,
	 * otherwise reading it from the job by reflection. Any exception, a failed cast included, is
	 * logged at debug level and yields null.
	 */
	public Map getCtx(InvocationData invData, Object createdJobObject)
	{
		HashMap variablesMap = null;
		Object variablesMapobj = invData.get("Context_M");
		try
		{
			if (variablesMapobj == null)
			{
				variablesMap = getJobHashMap(createdJobObject);
			}
			else
			{
				variablesMap = (HashMap) variablesMapobj;
			}
		}
		catch (Exception e)
		{
			if (TibcoBWUtils.getLogger().isDebugEnabled()) TibcoBWUtils.getLogger().debug(e.getMessage());
		}
		return variablesMap;
	}

	/**
	 * Stamps the job's start time once and counts it as a concurrent invocation before the
	 * superclass start handling runs.
	 */
	public void doOnStartTrace(int traceIndex, IStackElement stackElementData, ITransactionElement txnElement)
	{
		WilyTransactionElement wte = (WilyTransactionElement) txnElement;
		InvocationData invData = (InvocationData) stackElementData;
		int hashcode = invData.hashCode();
		boolean putStarttime = false;
		HashMap variablesMap = null;
		Object createdJobObject = invData.getInvocationParameterAsObject(0);
		// On a start trace this reads the job map afresh and caches it; otherwise it uses the
		// cached or job copy.
		variablesMap = (HashMap) getJobsMap(invData, createdJobObject, wte.isStartTrace());
		if (variablesMap != null)
		{
			// A null map leaves putStarttime false, so no start time is stored and the concurrency
			// count is not incremented.
			putStarttime = (!variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey"));
		}
		long startTime = invData.getWallClockStartTime();
		if (putStarttime)
		{
			// Only the first traced start for a job writes this key; later starts see it present
			// and skip both the stamp and the increment.
			variablesMap.put("com.dorratra.soaextension.tibcobw.BPstarttimeKey", "" + startTime);
			if (wte instanceof CustomWilyTransactionElement)
			{
				IRepository cin = ((CustomWilyTransactionElement) wte).getCustomConcurrentSds();
				if (cin != null)
				{
					/* Increment concurrent invocation count */
					cin.update(getIncreaser(), 0, startTime, hashcode);
				}
			}
			try
			{
				// Writes the map back into the job, which matters when getJobsMap created a fresh
				// map because the job field was null. If the write fails, it is only logged, and
				// the start time stays only in the copy cached under "Context_M".
				setJobHashMap(createdJobObject, variablesMap);
			}
			catch (TibcoPPException e)
			{
				if (TibcoBWUtils.getLogger().isDebugEnabled()) TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}
		super.doOnStartTrace(traceIndex, stackElementData, txnElement);
	}

	/**
	 * Returns the job variables map, or null when the reflective read throws.
	 */
	private Map getJobsMap(InvocationData data, Object jobObject, boolean isStartTrace)
	{
		HashMap variablesMap = null;
		try
		{
			/* On start trace, the job's map is read and cached in the invocation data. */
			if (isStartTrace)
			{
				variablesMap = getJobHashMap(jobObject);
				// A job with no map gets a new empty one, so a start trace gets a non-null map
				// unless the reflective read throws.
				if (variablesMap == null) variablesMap = new HashMap();
				data.put("Context_M", variablesMap);
			}
			else
			{
				// Non-start traces go through getCtx instead of reading the job directly.
				variablesMap = (HashMap) getCtx(data, jobObject);
			}
		}
		catch (TibcoPPException e)
		{
			if (TibcoBWUtils.getLogger().isDebugEnabled()) TibcoBWUtils.getLogger().debug(e.getMessage());
		}
		return variablesMap;
	}

	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException
	{
		HashMap variablesMap = null;
		try
		{
			// TibcoReflectionCache.getFJobM supplies a field handle that is read on the job object
			// itself. Any exception, including a failed cast to HashMap, is rethrown as
			// TibcoPPException carrying only its message.
			variablesMap = (HashMap) TibcoReflectionCache.getFJobM(createdJobObject).get(createdJobObject);
		}
		catch (Exception e)
		{
			throw new TibcoPPException(TRACER_NAME, e.getMessage());
		}
		return variablesMap;
	}

	private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException
	{
		try
		{
			// Same handle as the read, used to store the map on the job; failures are wrapped the
			// same way.
			TibcoReflectionCache.getFJobM(createdJobObject).set(createdJobObject, variablesMap);
		}
		catch (Exception e)
		{
			throw new TibcoPPException(TRACER_NAME, e.getMessage());
		}
	}

	/**
	 * Transaction element that also holds the custom timer, per-interval and concurrency
	 * repositories, fixed at construction and read by the start and end traces.
	 */
	private static class CustomWilyTransactionElement extends WilyTransactionElement
	{
		private IRepository customTimerSds = null;
		private IRepository customPerIntervalSds = null;
		private IRepository customConcurrentSds = null;

		public CustomWilyTransactionElement(Object key,
		                                    String dataKey,
		                                    int blameFlag,
		                                    boolean startTypeBool,
		                                    ITransactionElement parent,
		                                    IBlameTransactionElement queuedTransactionElement,
		                                    IBlameTransactionElement startTypeCond,
		                                    Map agentMetrics,
		                                    IRepository fTimerDataStructure,
		                                    IRepository fPerIntervalDataStructure,
		                                    IRepository fConcurrentInvocationDataStructure,
		                                    IRepository fErrorsDataStructure,
		                                    IRepository fStallsDataStructure,
		                                    ProbeInformation probeInformation,
		                                    IRepository customTimerSds,
		                                    IRepository customPerIntervalSds,
		                                    IRepository customConcurrentSds)
		{
			super(key,
			      dataKey,
			      blameFlag,
			      startTypeBool,
			      parent,
			      queuedTransactionElement,
			      startTypeCond,
			      agentMetrics,
			      fTimerDataStructure,
			      fPerIntervalDataStructure,
			      fConcurrentInvocationDataStructure,
			      fErrorsDataStructure,
			      fStallsDataStructure,
			      probeInformation,
			      false,
			      false);
			this.customTimerSds = customTimerSds;
			this.customPerIntervalSds = customPerIntervalSds;
			this.customConcurrentSds = customConcurrentSds;

		}

		public IRepository getCustomTimerSds()
		{
			return customTimerSds;
		}

		public IRepository getCustomPerIntervalSds()
		{
			return customPerIntervalSds;
		}

		public IRepository getCustomConcurrentSds()
		{
			return customConcurrentSds;
		}
	}

	static final CopyOnWriteArraySet kStaticRepository = new CopyOnWriteArraySet();

	/**
	 * Blame key is the ABlameComponent instance for the component name of the invocation.
	 */
	protected Object getBlameKey(InvocationData data)
	{
		return ABlameComponent.getInstance(getComponentName(data));
	}
	
	protected long getFilterEnablerBit() { return 8L; }
	
}
