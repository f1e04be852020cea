/*
 * Records final metrics when a job is removed, including one set for each enclosing subprocess
 * named in the current task path. The first start on a thread whose end flag is clear only sets
 * the flag and leaves the metrics to JobCourierTracer's finish. A start that finds the flag
 * already set records them here and clears the flag. Each recorded component gets a response time
 * from its stored start time, one response per interval, a concurrent decrement, and one error per
 * interval with a ":Process Killed" message.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.util.HashMap;

public class JobRemoveTracer extends ATibcoSingleInstanceTracer
{
  public JobRemoveTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
  }

  /**
   * Only one side of the handshake records metrics. Either this call sets the flag for the
   * courier's finish, or it uses a flag set earlier and then clears it.
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    if(!JobThreadlocal.isEnd()) {
      JobThreadlocal.setEnd(true);
    }
    else {
      try {
        CallJobFinish(data);
      } catch (TibcoPPException e) {
      }
      JobThreadlocal.removeEndTh();
    }
  }

  /**
   * Subprocess metrics are recorded first, then the top-level component's metrics from the job's
   * own start time. Only a map holding the start time key triggers any recording.
   */
  private  void CallJobFinish(InvocationData data)   throws TibcoPPException
  {
     Object objJob = data.getInvocationParameterAsObject(0);
     String component = formatParameterizedName(data);
     HashMap variablesMap = null;     
     try {
     variablesMap = getJobHashMap(objJob);
     if ((variablesMap != null) && (variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey"))) {
      Object Track = TibcoReflectionCache.getM_getCurrentTrack(objJob);
      String subcompname ;
      String substarttime;
      
       if (Track != null)
       {
         Object ObjfulltaskName = TibcoReflectionCache.getM_getFullTaskName(Track);
         if(ObjfulltaskName != null)
         {
         String taskName = (String) ObjfulltaskName;         
           // Each pass peels off the innermost subprocess. Example: "Main/A>Sub/B/Task" gives
           // "Sub/B", between the last '>' and the last '/', and leaves "Main/A". That has no '>',
           // so the loop ends after recording "Tibco|Processes|Subprocesses|Sub/B".
           while (taskName.contains(ksuprocess_startchar))
           {
            subcompname = kpath_subprocstart;
            int startindex = taskName.lastIndexOf('>');
            int lastindex = taskName.lastIndexOf('/');
            String tempProcname = taskName.substring(startindex + 1,lastindex);
            taskName = taskName.substring(0,startindex);
            subcompname = subcompname + tempProcname;
            // A subprocess with no stored start time is skipped so that the remaining metrics
            // are still recorded.
            substarttime = (String) variablesMap.get(subcompname);
            if (substarttime != null) {
              recordMetrics(subcompname, substarttime);
            }
         }     
       }
      }
       String st = (String)variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
       recordMetrics(component, st);  
     }
     } catch (Exception e) {
        throw new TibcoPPException("JobRemoveTracer: ", e.getMessage());
      }
  }
  
  /**
   * Holds the field found on the first job's class, shared by all instances and reused for every
   * later job. It is volatile so other threads see it once it is set.
   */
  private static volatile Field jobVariablesField = null;
  private static final String TracerName = "JobRemoveTracer: ";
  
  /**
   * Finds the field named KConstants.kF_Job_M on the job's runtime class and makes it accessible.
   * It rethrows any failure as a TibcoPPException.
   */
  private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException
  {
    HashMap variablesMap = null;
    try
    {
      Field field = jobVariablesField;
      if (field == null) {
        field = createdJobObject.getClass().getDeclaredField(KConstants.kF_Job_M);
        field.setAccessible(true);
        jobVariablesField = field;
      }
      variablesMap = (HashMap)field.get(createdJobObject);
    } catch (Exception e) {
      throw new TibcoPPException("JobRemoveTracer: ", e.getMessage());
    }
    return variablesMap;
  } 
  
  private static final String kmtdname_getCurrentTrack     = "getCurrentTrack";
  private static final String kmdname_getFullTaskName  = "getFullTaskName";
  private static final	String kErrorMsg	= ":Process Killed"; //$NON-NLS-1$
  private static final String kpath_subprocstart = "Tibco|Processes|Subprocesses|";
  private static final String ksuprocess_startchar = ">";
  
  /**
   * Example: st "5000" and a current time of 5250 record 250 ms. The error incident is always
   * added, while the boundary error is noted only when flagErrorInManagedApplication accepts the
   * message.
   */
  private void recordMetrics(String component, String st)
  {
    long start = Long.valueOf(st).longValue();
    long elapsed_time = System.currentTimeMillis() - start;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    
    ILongAggregatingDataAccumulator timerAccumulator = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(component + ":Average Response Time (ms)");
    timerAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(elapsed_time);

    ILongIntervalCounterDataAccumulator accumIntervalCnt = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval");
    if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
      accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
    }
    IIntegerFluctuatingCounterDataAccumulator ciCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":Concurrent Invocations");
    if (ciCounter != null)
    {
      ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
    }
    String errorMessage = component + kErrorMsg;
    // SET THE CORRECT ERROR FLAGS
    if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
      getAgent().IAgent_getComponentTracer().noteBoundaryError();
      
      if(isDebugEnabled)
          TibcoBWUtils.getLogger().debug("JobRemoveTracer: " + errorMessage);
      
    } 
    try {
      String Metricname = component + ":" + "Errors Per Interval";
      if(Metricname != null)
      getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
    }
    catch (ESEException e)
    {
      Assertion.wilyFail("Metric type conflict" + e.getMessage());
    }
  }
}
