/*
 * Reports job-pool metrics on each timed run. It copies the job pools held by the shared
 * JobWatchCollector into a map from pool object to pool name, then reads counts from each pool by
 * reflection and sets fluctuating counters named "Tibco|Jobs|<name>:<metric>". Each report method
 * reads the pool's state again and writes only when that state maps to "Active". An exception from
 * any reflective call skips the remaining reports for that pool and goes to the agent's module
 * feedback, and the loop moves on to the next pool.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoWeakHashSet;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobPoolMonitor implements ITimestampedRunnable{

	private final IAgent agent;
	/**
	 * Fetched once from the singleton at construction, so every run reads the same collector's
	 * pool set.
	 */
	private JobWatchCollector collector;

	public TibcoJobPoolMonitor(IAgent agent){
		this.agent = agent;
		this.collector = JobWatchCollector.getInstance();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void ITimestampedRunnable_execute(long paramLong) {

		HashMap tempMap = new HashMap();

		TibcoWeakHashSet jobPools = collector.getJobPools();
		// The map returned by addAll replaces the empty one, and it may be null, in which case
		// this run reports nothing.
		tempMap = jobPools.addAll(tempMap);

		if(tempMap!=null){
			Iterator iterator = tempMap.keySet().iterator();

			while(iterator.hasNext()){
				Object jobPool = iterator.next();

				Object pathnameObj = tempMap.get(jobPool);
				String jobPoolName;

				if(pathnameObj!=null){
					jobPoolName = (String) pathnameObj;
				} else{
					// A pool with no name still gets metrics, for example
					// "Tibco|Jobs|UnknownJobPool:Thread Count".
					jobPoolName = "UnknownJobPool";
				}

				if(jobPool!=null){
					// Runs in this order: running jobs, threads, errors, active jobs. If one call
					// throws, the later ones are skipped for this pool only. Each report reads the
					// state on its own, so a pool that leaves Active partway through gets only
					// some of its metrics this run.
					try{
						reportRunningJobCount(jobPool, jobPoolName);

						reportThreadCount(jobPool, jobPoolName);

						reportErrorCount(jobPool, jobPoolName);

						reportActiveJobCount(jobPool, jobPoolName);

					}
					catch (Exception e) {
						agent.IAgent_getModuleFeedback().error(e);
					}
				}
			}
		}
	}

	private void reportActiveJobCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// reportState never returns null because the switch's default yields "unknown", so this
		// comparison cannot fail on a null value.
		String state = reportState(jobPool, jobPoolName);

		if(state.equalsIgnoreCase("Active")){
			// Active Job Count
			int activeJobs = getIntValue(KConstants.kM_JobPool_getActiveJobCount, jobPool);

			StringBuffer s0 = new StringBuffer();
			s0.append("Tibco|Jobs|");
			s0.append(jobPoolName);
			s0.append(":Active Jobs in Jobpool");
			// The int count widens to long for the setter, and the counter holds whatever value
			// was last set.
			agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(s0.toString()).ILongCounterDataAccumulator_setValue(activeJobs);
		}

	}

	private void reportErrorCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String state = reportState(jobPool, jobPoolName);

		if(state.equalsIgnoreCase("Active")){
			// Error Count
			long errorCount = getLongValue(KConstants.kM_JobPool_getErrorCount, jobPool);

			StringBuffer s0 = new StringBuffer();
			s0.append("Tibco|Jobs|");
			s0.append(jobPoolName);
			s0.append(":Job Error Count in Jobpool");
			agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(s0.toString()).ILongCounterDataAccumulator_setValue(errorCount);
		}

	}

	private void reportThreadCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String state = reportState(jobPool, jobPoolName);

		if(state.equalsIgnoreCase("Active")){
			// Thread Count
			int threadCount = getIntValue(KConstants.kM_JobPool_getThreadCount, jobPool);

			StringBuffer s0 = new StringBuffer();
			s0.append("Tibco|Jobs|");
			s0.append(jobPoolName);
			s0.append(":Thread Count");
			agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(s0.toString()).ILongCounterDataAccumulator_setValue(threadCount);
		}

	}

	private void reportRunningJobCount(Object jobPool, String jobPoolName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String state = reportState(jobPool, jobPoolName);

		if(state.equalsIgnoreCase("Active")){
			// Running Job Count
			int runningJobCount = getIntValue(KConstants.kM_JobPool_getRunningJobCount, jobPool);

			StringBuffer s0 = new StringBuffer();
			s0.append("Tibco|Jobs|");
			s0.append(jobPoolName);
			s0.append(":Running Jobs in Jobpool");
			agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(s0.toString()).ILongCounterDataAccumulator_setValue(runningJobCount);
		}

	}

	/**
	 * Executes the given method to retrive the values from the Associated JobPool
	 */
	private int getIntValue(String method, Object jobPool) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// getDeclaredMethod finds only methods declared on the pool's own runtime class, not
		// inherited ones. A missing method or a non-Integer result throws, and the caller's catch
		// reports it.
		Class jobPoolClass = jobPool.getClass();
		Method invocationMethod = jobPoolClass.getDeclaredMethod(method);
		return (Integer) invocationMethod.invoke(jobPool);
	}

	private long getLongValue(String method, Object jobPool) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		Class jobPoolClass = jobPool.getClass();
		Method invocationMethod = jobPoolClass.getDeclaredMethod(method);
		return (Long) invocationMethod.invoke(jobPool);
	}

	private String reportState(Object jobPool, String jobPoolName) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{

		// getMethod also finds inherited public methods, unlike the lookups in getIntValue and
		// getLongValue.
		Method getStateMethod = jobPool.getClass().getMethod("getState");
		Integer state = (Integer) getStateMethod.invoke(jobPool);
		String stateName = null;

		// The Integer is unboxed, so a null state throws NullPointerException. For example, 1
		// gives "Active", which enables the reports, and 7 falls to "unknown".
		switch(state){
		case 0:
			//reports 0 if suspended, 1 if active, 2 if standby, 3 if stopping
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
