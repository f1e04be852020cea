/*
 * Collects size metrics for webMethods thread pools. A tracer hands each pool object to
 * noticeThreadPool, which lazily builds the single monitor and stores the pool weakly in a shared
 * container. The constructor looks up ObjectPool accessors by reflection through the pool's class
 * loader and registers the monitor with the agent's common heartbeat. Each heartbeat run queues a
 * task that snapshots the live pools, reads each pool's name and its used, max and min sizes, and
 * writes the sizes to fluctuating counters.
 */
package com.dorratra.soaextension.webmethods.pools;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.task.ASimpleExecutableItem;

import java.lang.reflect.Method;

public class ThreadPoolMonitor implements ITimestampedRunnable {

    
	static void noticeThreadPool(Object tmThreadPool){
		if (tmThreadPool == null) {
			return;
		}

		String className = tmThreadPool.getClass().getName();
		// Only an exact class-name match is accepted, so subclasses and other pool types are
		// ignored.
		if (className == null || ! "com.wm.app.b2b.server.TMThreadPool".equals(className)){
			return;
		}
		
		// The monitor is built once, from the class loader of the first accepted pool, and later
		// pools reuse the methods it reflected. If the constructor throws partway, the instance
		// still exists, so no second attempt is made.
		synchronized (instanceLock){
			if (instance==null) //only need one
				instance = new ThreadPoolMonitor(tmThreadPool.getClass().getClassLoader());
		}
		
		// Added outside the lock, since PoolContainer synchronizes its own methods.
		tsArray.add(tmThreadPool);
		

	}

    private static final PoolContainer tsArray = new PoolContainer(); 

    private static ThreadPoolMonitor instance = null;
	private static final char[] instanceLock = new char[0];

	private IAgent agent = null;

	private final static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	private final static String BEGIN_METRIC_NAME = "WebMethods|Thread Pools|";
	private final static String USED_THREADS_METRIC_NAME = ":Used Threads";
	private final static String MAX_SIZE_THREAD_POOL_METRIC_NAME = ":Max Size";
	private final static String MIN_SIZE_THREAD_POOL_METRIC_NAME = ":Min Size";

	private Method objectPool_used = null;
	private Method objectPool_getMaxSize = null;
	private Method objectPool_getMinSize = null;
	private Method objectPool_getPoolName = null;

	private ThreadPoolMonitor(ClassLoader tmThreadPoolClassLoader){
    	 try {
             agent = AgentShim.getAgent();
             
             objectPool_used = getMethod("com.wm.util.pool.ObjectPool", "used", tmThreadPoolClassLoader);
             objectPool_getMaxSize = getMethod("com.wm.util.pool.ObjectPool", "getMaxSize", tmThreadPoolClassLoader); 
             objectPool_getMinSize = getMethod("com.wm.util.pool.ObjectPool", "getMinSize", tmThreadPoolClassLoader); 
             objectPool_getPoolName = getMethod("com.wm.util.pool.ObjectPool", "getPoolName", tmThreadPoolClassLoader);
             agent.IAgent_getCommonHeartbeat().addBehavior(this, "WebMethods Thread Pool Monitor", true, 7500l, true);
        	 WMUtils.getLogger().info("WebMethods thread pool monitor started");
        	} catch (Throwable t) {
        		WMUtils.getLogger().error("Failed to start the WebMethods thread pool monitor", t);
        	}
	}

	private Method getMethod(String className, String methodName, ClassLoader cl) throws ClassNotFoundException, NoSuchMethodException{      
		Method method = null;
		// Resolves the class through the pool's loader without running static initializers.
		// getDeclaredMethod finds only no-argument methods declared on that class itself.
		Class clazz = Class.forName(className, false, cl);
		method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		return method;
	}

	
	private void getThreadPoolMetrics(){
		Object[] array = tsArray.get();
		for (int i=0; i < array.length;i++){
			Object threadPool = array[i];
			if (threadPool != null){
				String poolName = getThreadPoolName(threadPool);
				if (poolName != null){
					// Metric names carry the pool's position in the current snapshot. For example,
					// a pool named Server at index 0 yields WebMethods|Thread Pools|Server #1:Max
					// Size. Positions can shift when an earlier pool is collected.
					getThreadPoolMetric(threadPool, objectPool_getMaxSize, BEGIN_METRIC_NAME + poolName + " #" + (i+1) + MAX_SIZE_THREAD_POOL_METRIC_NAME);
					getThreadPoolMetric(threadPool, objectPool_used, BEGIN_METRIC_NAME + poolName + " #" + (i+1) + USED_THREADS_METRIC_NAME);
					getThreadPoolMetric(threadPool, objectPool_getMinSize, BEGIN_METRIC_NAME + poolName + " #" + (i+1) + MIN_SIZE_THREAD_POOL_METRIC_NAME);    
				}
			}
		}
	}

	private String getThreadPoolName(Object threadPool){
		String poolName = null;

		if (objectPool_getPoolName != null) {
			try {
				Object poolNameObject = objectPool_getPoolName.invoke(threadPool, ThreadPoolMonitor.EMPTY_OBJECT_ARRAY);
				// A null or non-String name becomes UnknownPool. An exception leaves the name
				// null, and a name that trims and formats to empty is also turned into null, so
				// the caller skips that pool.
				if (poolNameObject != null && poolNameObject instanceof String) {
					poolName = (String)poolNameObject;
					poolName = poolName.trim();
					poolName = WMUtils.formatToBeResourceSafe( poolName );
				} else {
					poolName = "UnknownPool";
                    WMUtils.getLogger().debug("In getThreadPoolName, assigned a default value to poolName: "+poolName);
				}
			} catch (final Throwable e) {
				WMUtils.getLogger().warn("Failed to get the name of the thread pool", e);
			}
			if (poolName != null && poolName.length() < 1) {
				poolName = null;
				WMUtils.getLogger().debug("In getThreadPoolName, poolName was empty, changing it to null");
			}
		} else {
			WMUtils.getLogger().debug("In getThreadPoolName: objectPool_getPoolName is null!");
		}

		return poolName;
	}

	private void getThreadPoolMetric(Object threadPool, Method method, String metricName){
		if(method != null){
			try {
				Object numberObject = method.invoke(threadPool, ThreadPoolMonitor.EMPTY_OBJECT_ARRAY);
				// Only Integer results are recorded. Any other return type is ignored without
				// logging, and a shut-off counter is left unchanged.
				if (numberObject != null && numberObject instanceof Integer){
					int numberInt = (Integer)numberObject; 
					IIntegerFluctuatingCounterDataAccumulator counter = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
					if (!counter.IDataAccumulator_isShutOff()){
						counter.IIntegerCounterDataAccumulator_setValue(numberInt);
					}
				}


			} catch (Throwable e) {
				WMUtils.getLogger().warn("ThreadPoolMonitor: Failed to get the value for metric " + metricName, e );
			} 
		}
	}
	
	public void ITimestampedRunnable_execute(long timestamp) {
		// Agent stays null if the constructor could not obtain it. The reflective reads are queued
		// on the agent's shared async queue instead of running inside this callback.
		if (agent != null){
			agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem(){
				public void IExecutableItem_execute(){
					getThreadPoolMetrics();
				}
			});
		}
	}
}
