/*
 * Heartbeat task that reports job-pool metrics. On each tick it snapshots the registered pools and
 * names from JobWatchCollector. For each pool it reports the running job count, thread count,
 * error count and active job count, in that order. Each report first reads the pool's state by
 * reflection and writes its value only when the state is Active. Pools without a name are reported
 * under "UnknownJobPool". A failure on one pool is logged and the loop moves on.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoWeakHashSet;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobPoolMonitor implements ITimestampedRunnable{

  private final IAgent agent;
  private JobWatchCollector collector;
  /**
   * Compared case-insensitively against the label that reportState returns.
   */
  private static final String ACTIVE = "Active";

  public TibcoJobPoolMonitor(IAgent agent){
    this.agent = agent;
    collector = JobWatchCollector.getInstance();
  }

  public void ITimestampedRunnable_execute(long arg0) {
    HashMap tempMap = new HashMap();
    TibcoWeakHashSet objJobPools = collector.getJobPools();
    // The copy into a fresh map lets iteration proceed independently of later registrations. A
    // null result skips the tick.
    tempMap = (HashMap)objJobPools.addAll(tempMap);
    if(tempMap != null){
      String jobPoolName = null;
      Iterator iterator = tempMap.keySet().iterator();
      while(iterator.hasNext()){
        Object jobPool = iterator.next();
        Object pathnameObj = tempMap.get(jobPool);
        // A pool stored without a name still gets metrics, under the fallback label.
        if(pathnameObj != null){
          jobPoolName = (String) pathnameObj;
        }else{
          jobPoolName = "UnknownJobPool";
        }

        if(jobPool != null){
          try{
            // Each report calls reportState on its own, so getState runs four times per pool per
            // tick. The state can change between calls, so only some of the four metrics may be
            // written. An exception skips every later report for that pool.
            reportRunningJobCount(jobPool,jobPoolName);
            reportThreadCount(jobPool,jobPoolName);
            reportErrorCount(jobPool,jobPoolName);
            reportActiveJobCount(jobPool,jobPoolName);
          }catch(Exception ex){
            agent.IAgent_getModuleFeedback().error(ex);
            continue;
          }
        }
      }
    }
  }

  /**
   * Writes nothing when the pool is not Active, so the accumulator keeps its last value.
   */
  private void reportActiveJobCount(Object jobPool, String jobPoolName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String state = reportState(jobPool);
      if(state.equalsIgnoreCase(ACTIVE)) {
        int activeJobs = getIntValue(KConstants.KM_JOBPOOL_GETACTIVEJOBCOUNT, jobPool);
        agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" + jobPoolName + ":Active Jobs in Jobpool").
          ILongCounterDataAccumulator_setValue(activeJobs);
      }
  }

  private void reportErrorCount(Object jobPool, String jobPoolName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String state = reportState(jobPool);
      if(state.equalsIgnoreCase(ACTIVE)) {
        // The error count goes through getLongValue, so the pool's method must return a Long. The
        // other counts must return an Integer.
        long errorCount = getLongValue(KConstants.KM_JOBPOOL_GETERRORCOUNT, jobPool);
        agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" + jobPoolName + ":Job Error Count in Jobpool").
          ILongCounterDataAccumulator_setValue(errorCount);
      }
  }

  private void reportThreadCount(Object jobPool, String jobPoolName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String state = reportState(jobPool);
      if(state.equalsIgnoreCase(ACTIVE)) {
        int threadCount = getIntValue(KConstants.KM_JOBPOOL_GETTHREADCOUNT, jobPool);
        agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" + jobPoolName + ":Thread Count").
          ILongCounterDataAccumulator_setValue(threadCount);
      }
  }

  private void reportRunningJobCount(Object jobPool,String jobPoolName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String state = reportState(jobPool);
      if(state.equalsIgnoreCase(ACTIVE)) {
        int runningJobCount = getIntValue(KConstants.KM_JOBPOOL_GETRUNNINGJOBCOUNT, jobPool);
        agent.IAgent_getDataAccumulatorFactory().
          safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" + jobPoolName + ":Running Jobs in Jobpool").
          ILongCounterDataAccumulator_setValue(runningJobCount);
      }
  }

  /**
   * getDeclaredMethod finds only methods declared directly on the pool's own class, not inherited
   * ones. Unlike getMethod, it also finds non-public methods.
   */
  private int getIntValue(String method, Object jobPool) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
    // A null return would fail when unboxed to int, and the exception would end this pool's
    // reports for the tick.
    return (Integer) invocationMethod.invoke(jobPool);
  }

  private long getLongValue(String method, Object jobPool) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
    return (Long) invocationMethod.invoke(jobPool);
  }

  /**
   * Turns the numeric pool state into a label. For example, 1 gives "Active" and enables
   * reporting, 3 gives "Stopping", and 7 gives "unknown", which suppresses all four metrics.
   */
  private String reportState(Object jobPool)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      Method getStateMethod = jobPool.getClass().getMethod("getState");
      Integer state = (Integer) getStateMethod.invoke(jobPool);
      String stateName = null;
      // Switching on the Integer unboxes it, so a null state throws here.
      switch (state) {
        case 0:
          stateName = "Suspended";
          break;
        case 1:
          stateName = "Active";
          break;
        case 2:
          stateName = "Standby";
          break;
        case 3:
          stateName = "Stopping";
          break;
        default:
          stateName = "unknown";
          break;
      }
      return stateName;
  }
}
