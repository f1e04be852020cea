/*
 * Measures how long each job's business process runs. At start it writes a start time into the
 * job's variables map, which it reads and writes through the reflective field from
 * TibcoReflectionCache, and it adds one concurrent invocation. At finish it always counts errors
 * and unwinds the blame stack. Response time, responses per interval and the concurrent decrement
 * are recorded only when JobThreadlocal's end flag is set on the current thread, which
 * JobIfKilledTracer or JobRemoveTracer sets. The map is also cached in the invocation data under
 * "Context_M" for the finish side. It also adds the business process name to transaction trace
 * filter parameters.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class JobCourierTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
  private static final String TracerName = "JobCourierTracer: ";

  /**
   * Reads the job's variables map through the reflective field. It returns null when the field
   * holds no map, and it rethrows any reflection failure as a TibcoPPException that carries only
   * the message.
   */
  private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException
  {
    HashMap variablesMap = null;
    try
    {
      variablesMap = (HashMap)TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
    } catch (Exception e) {
      throw new TibcoPPException("JobCourierTracer: ", e.getMessage());
    }
    return variablesMap;
  }

  /**
   * Writes the map back into the job. The start path needs this when it created a fresh map, so
   * that later tracers reading the job find the start time.
   */
  private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException {
    try {
      TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject, variablesMap);
    } catch (Exception e) {
      throw new TibcoPPException("JobCourierTracer: ", e.getMessage());
    }
  }

  public JobCourierTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }

  /**
   * The showRunningMetric parameter is parsed with Boolean.parseBoolean, so a missing value or
   * anything but "true" (any case) takes the lightweight branch. That branch only records the
   * component name at tracerIndex and pushes it onto the blame stack. The callback is registered
   * once per invocation data so that IInvocationDataParameterCallback_addParameters can run.
   * Failures from doStartTrace end the start silently.
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    try {
      String param = getParameter("showRunningMetric");
      if (!data.isParameterCallbackInitialized())
      {
        data.setParameterCallback(this);
      }
      boolean showRunningMetric = false;
      if (param != null)
      {
        showRunningMetric = Boolean.parseBoolean(param);
      }

      if (showRunningMetric)
      {
        super.ITracer_startTrace(tracerIndex, data);
      }
      else {
        String component = getComponentName(data);
        data.setComponentNameAt(component, tracerIndex);
        addComponentToBlameStack(component, data);
      }

      // Runs in both branches and reads the component name that was just stored at tracerIndex.
      doStartTrace(tracerIndex, data);
    }
    catch (TibcoPPException e)
    {
    }
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    String component = data.getComponentNameAt(tracerIndex);
    // Runs before the end check, so errors and the blame stack are handled on every exit, even
    // when timing is left to a later call.
    doFinishBlamePointTrace(tracerIndex, data, component);
    try
    {
      if (JobThreadlocal.isEnd())
      {
        doFinishTrace(tracerIndex, data, component);
        // Clearing the flag after use lets the next job on this thread start with it false again.
        JobThreadlocal.removeEndTh();
      }
    } catch (TibcoPPException e) {
      TibcoBWUtils.handleError(getAgent(), "JobCourierTracer: ", e);
    }
  }

  /**
   * The start time key is added only once per job. A re-entered job keeps its first timestamp and
   * its counter stays unchanged, so each increment here pairs with one decrement in doFinishTrace
   * or in JobRemoveTracer.recordMetrics.
   */
  protected void doStartTrace(int tracerIndex, InvocationData data) throws TibcoPPException
  {
    String component = data.getComponentNameAt(tracerIndex);

    Object createdJobObject = data.getInvocationParameterAsObject(0);
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    
    HashMap variablesMap = getJobHashMap(createdJobObject);
    if (variablesMap == null)
    {
      variablesMap = new HashMap();
    }
    
    if (!variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey")) {
      variablesMap.put("com.dorratra.soaextension.tibcobw.BPstarttimeKey", String.valueOf(System.currentTimeMillis()));
      setJobHashMap(createdJobObject, variablesMap);

      IIntegerFluctuatingCounterDataAccumulator tcicounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
      tcicounter.IIntegerFluctuatingCounterDataAccumulator_increment();
    }
    // Cached even when the map already existed, so the finish side can skip reflection.
    data.put("Context_M", variablesMap);
    
    if (isDebugEnabled)
      TibcoBWUtils.getLogger().debug("JobCourierTracer: :doStartTrace:" + component);
  }

  protected void doFinishTrace(int tracerIndex, InvocationData data, String component) throws TibcoPPException {
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();    
    if (isDebugEnabled)
      TibcoBWUtils.getLogger().debug("JobCourierTracer: :doFinishTrace:" + component);
    HashMap variablesMap;
    Object createdJobObject = data.getInvocationParameterAsObject(0);
    
    
    
    variablesMap = null;
    // Prefers the map cached at start. It is null if the lookup failed, and then nothing below is
    // recorded.
    variablesMap = getCtx(data,  createdJobObject);
    if ((variablesMap != null) && 
      (variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey"))) {
      String st = (String)variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
      long start = Long.valueOf(st).longValue();
      // Example: a stored start of "5000" and a current time of 5250 record 250 ms as the average
      // response data point.
      long elapsed_time = System.currentTimeMillis() - start;
      if (isDebugEnabled) {
        TibcoBWUtils.getLogger().debug("JobCourierTracer: time" + component + elapsed_time);
      }

      ILongAggregatingDataAccumulator timerAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(component + ":Average Response Time (ms)");
      timerAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(elapsed_time);

      ILongIntervalCounterDataAccumulator accumIntervalCnt = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval");
      // A shut-off interval counter is left untouched.
      if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
        accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }
      IIntegerFluctuatingCounterDataAccumulator ciCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
      if (ciCounter != null)
      {
        ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
      }
    }
}  

  /**
   * Each thrown exception adds one incident to the component's "Errors Per Interval" metric. The
   * boundary error is noted only when flagErrorInManagedApplication accepts the message. The blame
   * stack is unwound with the same showRunningMetric choice as in ITracer_startTrace, so the pop
   * matches the push made at start.
   */
  protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data, String component)
  {
   boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    
    if (data.hasInvocationThrownException()) {
      Throwable error= null;      
      String errorMessage = null;
      error = data.getInvocationThrownException();
      errorMessage = component + ":" + error.getMessage();    
      
      String name = component + ":" + "Errors Per Interval";
      if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
        getAgent().IAgent_getComponentTracer().noteBoundaryError();
      }

      getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
     }

    if (isDebugEnabled)
      TibcoBWUtils.getLogger().debug("JobCourierTracer: :doFinishBlamePointTrace:" + component);
    String param = getParameter("showRunningMetric");
    boolean showRunningMetric = false;
    if (param != null)
    {
      showRunningMetric = Boolean.parseBoolean(param);
    }
    if (showRunningMetric)
    {
      super.doFinishBlamePointTrace(tracerIndex, data, component);
    }
    else
    {
      removeComponentFromBlameStack(component, data);
    }
  } 


  /**
   * Adds the process name stored in the invocation data under ProcessNameKey as "businessprocess".
   * Null or empty names are left out.
   */
  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params)
  {
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    String businessProcessName = (String)data.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
    
    if (isDebugEnabled)
      TibcoBWUtils.getLogger().debug("JobCourierTracer: ProcessName for SOA TT Filter = " + businessProcessName);
    if ((businessProcessName != null) && (businessProcessName.length() > 0))
    {
      params.put("businessprocess", businessProcessName);
    }
  }

  /**
   * Returns the map cached under "Context_M", otherwise the map read from the job. Any failure
   * yields null rather than an exception.
   */
  public HashMap getCtx(InvocationData data, Object createdJobObject)
  {
	HashMap variablesMap = null;
	Object variablesMapobj = data.get("Context_M");
	try
	{
	if(variablesMapobj == null)
            variablesMap = getJobHashMap(createdJobObject);
	else
        variablesMap = (HashMap)variablesMapobj;
	}
	catch (Exception e)
	{
	}
    return variablesMap;
  }
}
