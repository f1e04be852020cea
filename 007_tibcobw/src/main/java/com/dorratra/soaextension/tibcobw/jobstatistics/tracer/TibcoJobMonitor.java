/*
 * Heartbeat task that reports on every registered job creator. Each run copies the creators and
 * their names from the collector's weak set into a temporary map. For each creator it then reads,
 * by reflection, the state, the running, completed and created job counts, the creation rate and
 * the flow limit, and publishes them as metrics under "Tibco|Jobs|<name>:". A failure for one
 * creator is logged, and the loop moves on to the next.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.tibcobw.TibcoWeakHashSet;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobMonitor implements ITimestampedRunnable {
   
	private final IAgent agent;
	private JobWatchCollector collector;
	
	public TibcoJobMonitor(IAgent _agent)  
	{
		super();
		this.agent=_agent;
		// The collector is fetched once here. It is the same singleton the tracers register into,
		// so creators registered later still show up.
		this.collector = JobWatchCollector.getInstance();			
	} 
	public void ITimestampedRunnable_execute(long l) {
	
		TibcoWeakHashSet jobCreatorCollection = collector.getJobCreators();
		HashMap tempMap = new HashMap();
		Object jobCreator = null;
		Iterator iterator = null;
		// The loop walks the map returned by addAll rather than the weak set itself.
		tempMap = jobCreatorCollection.addAll(tempMap);
		
		if (tempMap != null)
		{
			iterator = tempMap.keySet().iterator();
			while (iterator.hasNext())
			{
				jobCreator = iterator.next();
				if (jobCreator != null)
				{
					try
					{
						// The value is the collector's "pool|process" name, so "P1|Main" yields
						// metrics such as "Tibco|Jobs|P1|Main:Running Jobs".
						String pathName = (String)tempMap.get(jobCreator);
						reportStatus(jobCreator,pathName);
					}
					catch (Exception ex)
					{
						// Metrics already published for this creator before the failing call stay
						// published.
						this.agent.IAgent_getModuleFeedback().error(ex);
					}
				}
			}
		}


  }
   
	/**
	 * A state of 1 maps to Active and 2 maps to Flow-Controlled; any other value, including 0,
	 * maps to Inactive.
	 */
	public final String getStateAsString(int state) {
			switch(state) {
			   case 1: return "Active";
			   case 2: return "Flow-Controlled";
			   default: return "Inactive";
			}
	}
	private void reportStatus(Object jobCreator, String jobname) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
			Method getStateMethod = jobCreator.getClass().getMethod("getState");
            Integer state = (Integer)getStateMethod.invoke(jobCreator);
            
            // The state name goes to a string accumulator that records every event.
            agent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator("Tibco|Jobs|"+jobname+":Process Starter State").IStringEveryEventDataAccumulator_addString(this.getStateAsString(state));
       	    
            Method getJobsRunningMethod = jobCreator.getClass().getMethod("getJobsRunning");
            Integer runningJobs = (Integer)getJobsRunningMethod.invoke(jobCreator);
            
            // The counters are set rather than added to, so each heartbeat replaces the value with
            // the creator's current count.
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Running Jobs").ILongCounterDataAccumulator_setValue(runningJobs.longValue());
       	    
            
            Method getJobsCompletedMethod = jobCreator.getClass().getMethod("getCompleted");
            Integer jobsCompleted = (Integer)getJobsCompletedMethod.invoke(jobCreator);
            
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Completed Jobs").ILongCounterDataAccumulator_setValue(jobsCompleted.longValue());
       	    
            
            Method getJobsCreatedMethod = jobCreator.getClass().getMethod("getCreated");
            Integer jobsCreated = (Integer)getJobsCreatedMethod.invoke(jobCreator);
            
            // Here intValue is widened to long, which gives the same value as longValue.
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Created Jobs").ILongCounterDataAccumulator_setValue(jobsCreated.intValue());
       	   
            Method getJobsCreationRate = jobCreator.getClass().getMethod("getJobCreationRate");
            Integer jobCreationRate = (Integer) getJobsCreationRate.invoke(jobCreator);
            
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Jobs Created Per Hour").ILongCounterDataAccumulator_setValue(jobCreationRate.longValue());
       		
            
            Method getFlowLimitMethod = jobCreator.getClass().getMethod("getFlowLimit");
            Integer flowLimit = (Integer) getFlowLimitMethod.invoke(jobCreator);
            
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Flow Limit").ILongCounterDataAccumulator_setValue(flowLimit.intValue());
		
           }

}
