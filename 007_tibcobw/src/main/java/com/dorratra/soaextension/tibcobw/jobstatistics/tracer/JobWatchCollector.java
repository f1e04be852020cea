/*
 * Lazily created singleton that keeps two TibcoWeakHashSet collections, one of job creators and
 * one of job pools, each entry stored with a name. The creator and pool tracers add entries, and
 * the heartbeat job monitor reads them through getters that return the sets themselves. Names are
 * read by reflection. Any failure while naming or adding is swallowed, so registration never
 * throws into traced code.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoWeakHashSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Collects Jobs
 * 
 * Singleton that registers JobCreator and JobPool objects together with
 * their names and gives access to the collected objects.
 */


public class JobWatchCollector {

	private static JobWatchCollector instance = null;
	private TibcoWeakHashSet jobCreatorCollection;
	private TibcoWeakHashSet jobPoolCollection;
	
	/**
	 * The method is synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized JobWatchCollector getInstance()
	{
		if(instance==null)
		{
			instance = new JobWatchCollector();
		}
		return instance;
	}
	private JobWatchCollector()
	{
		jobCreatorCollection = new TibcoWeakHashSet();
		jobPoolCollection = new TibcoWeakHashSet();
	}
	public void register(InvocationData data) {
		Object objJobCreator = data.getInvocationObject();
		
		String pathName = null;
		try {
			// The name is built before the add, so a creator whose name lookup throws is not
			// registered at all.
			pathName = getName(data);
			jobCreatorCollection.add(objJobCreator, pathName);
		} catch (Exception e) {
			
		}
				
	}
	
	private String getName(InvocationData data) throws	NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String processName=null;
		processName = (String)data.getInvocationParameterAsObject(1);
	
		Object objJobPool = data.getInvocationParameterAsObject(0);
	    Method getPoolNameMethod = objJobPool.getClass().getMethod(KConstants.kM_JobPool_getName);
		String poolname = (String) getPoolNameMethod.invoke(objJobPool);
	    
		// For example, pool "P1" with process "Main" gives "P1|Main", and a null process name
		// gives "P1|null".
		return poolname+"|"+processName;
		
	}
	public TibcoWeakHashSet getJobCreators()
	{
		return jobCreatorCollection;
	}
	public void registerJobPool(Object jobPool)
	{
		
		String pathName = null;
		try {
			pathName = getPoolName(jobPool);
			jobPoolCollection.add(jobPool, pathName);
		} catch (Exception e) {
			
		}
	}
	private String getPoolName(Object jobPool) throws SecurityException,
		NoSuchMethodException, IllegalArgumentException,
		IllegalAccessException, InvocationTargetException 
	{
			Method getPoolNameMethod = jobPool.getClass().getMethod(KConstants.kM_JobPool_getName);
			return (String) getPoolNameMethod.invoke(jobPool);
	}
	public TibcoWeakHashSet getJobPools() {
		return jobPoolCollection;
	}

}
