/*
 * Collects size readings from webMethods TMThreadPool objects and publishes them as agent metrics.
 * Instrumentation hands each pool to noticeThreadPool, which creates one shared monitor on first
 * call and stores the pool in a static container. The monitor resolves four no-argument ObjectPool
 * methods by reflection through the pool's class loader and registers itself with the agent
 * heartbeat. Each heartbeat tick queues a task that reads every stored pool and writes three
 * values per named pool into global repositories, so noticeThreadPool must run before any readings
 * appear.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.task.ASimpleExecutableItem;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Only the static instance field ever holds one of these, built inside noticeThreadPool; the pools
 * themselves live in static state read on every tick.
 */
public class ThreadPoolMonitor implements ITimestampedRunnable {

	/**
     * This method is called from the ThreadPoolTracer instrumentation with a reference to a TMThreadPool.
     * The first call creates the monitor; every pool passed in is remembered.
     */
	static void noticeThreadPool(Object instantiatedTMThreadPool) {
		
		if (instantiatedTMThreadPool != null) {
			
			// Only objects whose runtime class is exactly TMThreadPool are accepted; subclasses
			// have other names and are ignored.
			String className = instantiatedTMThreadPool.getClass().getName();
			if	(className != null) {
				
				/* Just to be on the safe side, check if the class name is the one that we are looking for. */
				if ("com.wm.app.b2b.server.TMThreadPool".equals(className)) {
					
					// Locking makes creation happen once even if several pools are noticed
					// concurrently; the class loader of the first accepted pool is the one used
					// for all reflection lookups.
					synchronized(instanceLock) {
						if (instance == null) {
					
							// If setup fails the constructor still returns, so instance stays
							// non-null and later calls never retry the lookups.
							instance = new ThreadPoolMonitor(instantiatedTMThreadPool.getClass().getClassLoader());
						}
					}
					
					// The add sits outside the lock, so a pool can be stored while another thread
					// is still building the monitor; its readings start only on a later heartbeat
					// tick.
					tsArray.add(instantiatedTMThreadPool);
					
				}
			}
		}
	}
	
	/**
	 * Read as an array on each tick; a pool's position in that array becomes the #n suffix of its
	 * metric names.
	 */
	private static final PoolContainer tsArray = new PoolContainer();
	private static ThreadPoolMonitor instance = null;
	/**
	 * Zero-length array used only as the monitor that guards creation of instance.
	 */
	private static final char[] instanceLock = new char[0];
	private IAgent agent = null;	

	/**
	 * Both empty arrays exist because every reflected ObjectPool method is looked up and invoked
	 * with no arguments.
	 */
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[]{};
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[]{};
	/**
	 * Metric names are built as this prefix, the pool name, " #", the position and one of the
	 * suffixes below.
	 */
	private static final String BEGIN_METRIC_NAME = "WebMethods|Thread Pools|";
	private static final String USED_THREADS_METRIC_NAME  = ":Used Threads";
	private static final String MAX_SIZE_THREAD_POOL_METRIC_NAME = ":Max Size";
	private static final String MIN_SIZE_THREAD_POOL_METRIC_NAME = ":Min Size";
	/**
	 * Each stays null if its lookup never succeeds; every reader checks for null and then skips
	 * that reading.
	 */
	private Method objectPool_used = null;
	private Method objectPool_getMaxSize = null;
	private Method objectPool_getMinSize = null;
	private Method objectPool_getPoolName = null;
	/*
	 * This is where the repository is remembered, once it's fetched.
	 */
	private final AtomicReference<IRepository> fUsedRep = new AtomicReference<IRepository>();
	/**
	 * Like fUsedRep, each of these is overwritten on every call of its helper, so it holds the
	 * repository of the last pool processed.
	 */
	private final AtomicReference<IRepository> fMaxRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fMinRep = new AtomicReference<IRepository>();

	/**
	 * Resolves the ObjectPool methods in order and then registers with the heartbeat; a failure at
	 * any step skips the remaining steps, logs the error and leaves the later fields null, and
	 * without registration no tick ever runs.
	 */
	private ThreadPoolMonitor(ClassLoader tmThreadPoolClassLoader) {
				
		try {
			this.agent = AgentShim.getAgent();
			
			objectPool_used = getMethod("com.wm.util.pool.ObjectPool","used",tmThreadPoolClassLoader);
			objectPool_getMaxSize = getMethod("com.wm.util.pool.ObjectPool","getMaxSize",tmThreadPoolClassLoader);
			objectPool_getMinSize = getMethod("com.wm.util.pool.ObjectPool","getMinSize",tmThreadPoolClassLoader);
			objectPool_getPoolName = getMethod("com.wm.util.pool.ObjectPool","getPoolName",tmThreadPoolClassLoader);
			
			// Registers this object so the heartbeat calls ITimestampedRunnable_execute.
			this.agent.IAgent_getCommonHeartbeat().addBehavior(this, "WebMethods Thread Pool Monitor", true, 7500L, true);
			
			WMUtils.getLogger().info("WebMethods thread pool monitor started");
			
		}
		catch (Throwable t) {
			
			WMUtils.getLogger().error("Failed to start the WebMethods thread pool monitor",t);
			
		}
	}
	
	/**
	 * Loads the class without initializing it (second argument false) and finds only a no-argument
	 * method declared directly on that class, not one inherited from a superclass; a missing class
	 * or method throws to the constructor.
	 */
	private Method getMethod(String className, String methodName, ClassLoader cl) 
	throws ClassNotFoundException, NoSuchMethodException {
		
		Method method = null;
		Class clazz = Class.forName(className, false, cl);
		method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		return method;
	}
	
	private void getThreadPoolMetrics() {
		
		Object[] array = ThreadPoolMonitor.tsArray.get();
		
		// Null slots and pools without a usable name are skipped, but i still advances, so each
		// pool's #n follows its array position rather than a count of reported pools.
		for(int i=0; i < array.length; i++) {
			
			Object threadPool = array[i];
			if (threadPool != null ) {
				String poolName = getThreadPoolName(threadPool);
				if (poolName != null) {
					// Example: a pool named Default in slot 0 yields WebMethods|Thread
					// Pools|Default #1:Max Size. The helpers record the same way apart from the
					// repository field they store into, so the reflected method and name passed in
					// decide what is read and where it is published; here the max size goes
					// through getThreadPoolUsedMetric and the used count through
					// getThreadPoolMaxMetric.
					getThreadPoolUsedMetric(threadPool,objectPool_getMaxSize,BEGIN_METRIC_NAME + poolName +" #"+(i+1)+ MAX_SIZE_THREAD_POOL_METRIC_NAME);
					getThreadPoolMaxMetric(threadPool,objectPool_used,BEGIN_METRIC_NAME + poolName +" #"+(i+1)+ USED_THREADS_METRIC_NAME);
					getThreadPoolMinMetric(threadPool,objectPool_getMinSize,BEGIN_METRIC_NAME + poolName+" #"+(i+1)+  MIN_SIZE_THREAD_POOL_METRIC_NAME);
				}
			}
		}	
	}

	/**
	 * Returns the trimmed, resource-safe name; a null or non-String result becomes UnknownPool,
	 * while a thrown exception, a name left empty or a missing method gives null, which makes the
	 * caller skip the pool.
	 */
	private String getThreadPoolName(Object threadPool) {
		
		String poolName = null;
		
		if (objectPool_getPoolName != null) {
			
			try {
				
				Object poolNameObject = this.objectPool_getPoolName.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if (poolNameObject != null && poolNameObject instanceof String) {
					
					poolName = (String)poolNameObject;
					/* Trim the name and make it safe for use as a Wily resource name. */
					poolName = poolName.trim();
					poolName = WMUtils.formatToBeResourceSafe(poolName);
					
				}
				else {
					
					poolName = "UnknownPool";
					WMUtils.getLogger().debug(new StringBuilder("In getThreadPoolName, assigned a default value to poolName: ").append(poolName).toString());
				}
			}
			catch(Throwable e) {
				
				WMUtils.getLogger().warn("Failed to get the name of the thread pool",e);
			}
			// Catches names that became empty after trimming or formatting.
			if (poolName != null && poolName.length() < 1) {
				poolName = null;
				WMUtils.getLogger().debug("In getThreadPoolName, poolName was empty, changing it to null");
			}
		}
		else {
			WMUtils.getLogger().debug("In getThreadPoolName: objectPool_getPoolName is null!");
		}
		return poolName;
	}

	/**
	 * Writes the value through a fluctuating counter accumulator instead of a shared repository,
	 * and leaves it unchanged when that accumulator is shut off.
	 */
	private void getThreadPoolMetric(Object threadPool, Method method, String metricName) {
		
		if (method != null) {
						
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				
				if (numberObject != null && numberObject instanceof Integer) {
					
					Integer numberInteger = (Integer)numberObject;
					int numberInt = numberInteger;
					IIntegerFluctuatingCounterDataAccumulator counter =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
					
					if (!counter.IDataAccumulator_isShutOff()) {
					
						counter.IIntegerCounterDataAccumulator_setValue(numberInt);						   						
					}
				}
			}
			catch(Throwable e) {
		
				WMUtils.getLogger().warn(new StringBuilder("ThreadPoolMonitor: Failed to get the value for metric ").append(metricName).toString(),e);
			}
		
		}

	}
	
	/**
	 * Reads an Integer from the pool, fetches the metric for metricName and registers a fresh
	 * repository for it only if none is registered yet; whichever repository is registered is kept
	 * in fUsedRep and updated with the value. A non-Integer result records nothing, and any
	 * exception is logged as a warning.
	 */
	private void getThreadPoolUsedMetric(Object threadPool, Method method, String metricName) {
		
		if (method != null) {
						
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				
				if (numberObject != null && numberObject instanceof Integer) {
					
					Integer numberInteger = (Integer)numberObject;
					int numberInt = numberInteger;
					
					final AgentMetric usedMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName, 257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
	                final CountMetricGathererWrapper factory = CountMetricGathererWrapper.getFactory(true);
	                IRepository newSize = new SharedDataStructure3(factory);
					// Reuses the repository already registered for this metric, so repeated ticks
					// update one repository and the freshly built one is discarded.
					final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(usedMetric, newSize);

					if (prevSize != null) {  
		                fUsedRep.set(prevSize);
		            } else {
		                fUsedRep.set(newSize);
		            }
					// Start and end times are fixed at zero; only the value matters to the
					// non-combining updater call.
					final long startTime = 0;
					final long endTime = 0;
					fUsedRep.get().update(BlamePointTracer.getNonCombiningUpdater(),numberInt, startTime, endTime);
				}
			}
			catch(Throwable e) {
		
				WMUtils.getLogger().warn(new StringBuilder("ThreadPoolMonitor: Failed to get the value for metric ").append(metricName).toString(),e);
			}
		
		
		}

	}

	
	/**
	 * Same steps as getThreadPoolUsedMetric, storing into fMaxRep; a null method is logged at
	 * debug level rather than silently ignored.
	 */
	private void getThreadPoolMaxMetric(Object threadPool, Method method, String metricName) {
		
		if (method != null) {
									
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				
				if (numberObject != null && numberObject instanceof Integer) {
					
					Integer numberInteger = (Integer)numberObject;
					int numberInt = numberInteger;
					
					final AgentMetric maxMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName, 257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
	                final CountMetricGathererWrapper factory = CountMetricGathererWrapper.getFactory(true);
	                IRepository newSize = new SharedDataStructure3(factory);
					final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(maxMetric, newSize);

					if (prevSize != null) {  
		                fMaxRep.set(prevSize);
		            } else {
		                fMaxRep.set(newSize);
		            }
					final long startTime = 0;
					final long endTime = 0;
					fMaxRep.get().update(BlamePointTracer.getNonCombiningUpdater(),numberInt, startTime, endTime);
				}
			}
			catch(Throwable e) {
		
				WMUtils.getLogger().warn(new StringBuilder("WMJDBCConnectionPoolMonitor: Failed to get the value for metric ").append(metricName).toString(),e);
			}
		
		}
		else {
			
			WMUtils.getLogger().debug(new StringBuilder("In getJDBCConnectionPoolMetric: the method object for metric ").append(metricName).append(" is null!").toString());
		}
	}

	/**
	 * Same steps again, storing into fMinRep.
	 */
	private void getThreadPoolMinMetric(Object threadPool, Method method, String metricName) {
		
		if (method != null) {
												
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				
				if (numberObject != null && numberObject instanceof Integer) {
					
					Integer numberInteger = (Integer)numberObject;
					int numberInt = numberInteger;
					
					final AgentMetric minMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName, 257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
	                final CountMetricGathererWrapper factory = CountMetricGathererWrapper.getFactory(true);
	                IRepository newSize = new SharedDataStructure3(factory);
					final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(minMetric, newSize);

					if (prevSize != null) {  
		                fMinRep.set(prevSize);
		            } else {
		                fMinRep.set(newSize);
		            }
					final long startTime = 0;
					final long endTime = 0;
					fMinRep.get().update(BlamePointTracer.getNonCombiningUpdater(),numberInt, startTime, endTime);
				}
			}
			catch(Throwable e) {
		
				WMUtils.getLogger().warn(new StringBuilder("WMJDBCConnectionPoolMonitor: Failed to get the value for metric ").append(metricName).toString(),e);
			}
		
		}
		else {
			
			WMUtils.getLogger().debug(new StringBuilder("In getJDBCConnectionPoolMetric: the method object for metric ").append(metricName).append(" is null!").toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.heartbeat.ITimestampedRunnable#ITimestampedRunnable_execute(long)
	 */
	public void ITimestampedRunnable_execute(long startTimeInMillis) {
		
		// agent stays null when the constructor could not obtain it, and then ticks do nothing.
		if (this.agent != null) {
			
			// Queues the gathering on the agent's shared async queue, so the reflective calls run
			// there rather than inside the heartbeat callback; startTimeInMillis is not used.
			this.agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {

				public void IExecutableItem_execute() {
					
					getThreadPoolMetrics();					
				}			
			});
		}		
	}
}
