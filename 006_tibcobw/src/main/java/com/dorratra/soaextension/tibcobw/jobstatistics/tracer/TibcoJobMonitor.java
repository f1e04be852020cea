/*
 * Heartbeat task that reports job-creator metrics. On each tick it copies the registered creators
 * and their names from JobWatchCollector into a map. For each creator it reads the state, the
 * running, completed and created job counts, the creation rate and the flow limit by reflection.
 * Each value is written to an accumulator named after the creator's path, such as
 * "Tibco|Jobs|PoolA|Orders:Running Jobs". A failure on one creator is logged and does not stop the
 * others.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.tibcobw.util.TibcoWeakHashSet;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobMonitor implements ITimestampedRunnable {

  private final IAgent agent;
  private JobWatchCollector collector;

  public TibcoJobMonitor(IAgent agent) {
    this.agent = agent;
    this.collector = JobWatchCollector.getInstance();
  }

  public void ITimestampedRunnable_execute( long paramLong )
  {
    TibcoWeakHashSet jobCreatorCollection = collector.getJobCreators();
    HashMap tempMap = new HashMap();
    Object jobCreator = null;
    // The collection's entries are copied into a fresh map, so iteration runs over a snapshot and
    // not over the live set. A null result means there is nothing to report this tick.
    tempMap = (HashMap)jobCreatorCollection.addAll(tempMap);
    if(tempMap != null) {
      Iterator tempIterator = tempMap.keySet().iterator();
      while (tempIterator.hasNext()){
        jobCreator = tempIterator.next();
        // Null keys are skipped without reporting.
        if(jobCreator != null){
          try{
            String pathName = (String)tempMap.get(jobCreator);
            reportStatus(jobCreator,pathName);
          }catch(Exception ex){
            agent.IAgent_getModuleFeedback().error(ex);
            continue;
          }
        }
      }
    }
  }

  /**
   * Maps the creator's numeric state to a label. For example, 1 gives "Active", 2 gives
   * "Flow-Controlled", and any other value, such as 0, gives "Inactive".
   */
  public final String getStateAsString(final int state){
    switch(state){
      case 1:
        return "Active";
      case 2:
        return "Flow-Controlled";
      default:
      return "Inactive";
    }
  }

  private void reportStatus(Object jobCreator,String jobname)throws NoSuchMethodException,IllegalAccessException,InvocationTargetException{
    // Each getter is found with getMethod, so it must be public. It must also return an Integer,
    // or the cast throws and the rest of this creator's metrics are skipped.
    Method getStateMethod = jobCreator.getClass().getMethod("getState");
    // The Integer is unboxed when passed to getStateAsString.
    Integer state = (Integer)getStateMethod.invoke(jobCreator);
    agent.IAgent_getDataAccumulatorFactory().
          safeGetStringEveryEventDataAccumulator("Tibco|Jobs|"+jobname+":Process Starter State").
          IStringEveryEventDataAccumulator_addString(getStateAsString(state));

    // The counts below are written with setValue, so each tick replaces the previous value rather
    // than adding to it.
    Method getJobsRunningMethod = jobCreator.getClass().getMethod("getJobsRunning");
    Integer runningJobs = (Integer)getJobsRunningMethod.invoke(jobCreator);
    agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Running Jobs").
          ILongCounterDataAccumulator_setValue(runningJobs.longValue());

    Method getJobsCompletedMethod = jobCreator.getClass().getMethod("getCompleted");
    Integer jobsCompleted = (Integer)getJobsCompletedMethod.invoke(jobCreator);
    agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Completed Jobs").
          ILongCounterDataAccumulator_setValue(jobsCompleted.longValue());

    Method getJobsCreatedMethod = jobCreator.getClass().getMethod("getCreated");
    Integer jobsCreated = (Integer)getJobsCreatedMethod.invoke(jobCreator);
    agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Created Jobs").
          ILongCounterDataAccumulator_setValue(jobsCreated.intValue());

    Method getJobsCreationRate = jobCreator.getClass().getMethod("getJobCreationRate");
    Integer jobCreationRate = (Integer)getJobsCreationRate.invoke(jobCreator);
    agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Jobs Created Per Hour").
          ILongCounterDataAccumulator_setValue(jobCreationRate.longValue());

    Method getFlowLimitMethod = jobCreator.getClass().getMethod("getFlowLimit");
    Integer flowLimit = (Integer)getFlowLimitMethod.invoke(jobCreator);
    agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Flow Limit").
          ILongCounterDataAccumulator_setValue(flowLimit.intValue());
  }
}
