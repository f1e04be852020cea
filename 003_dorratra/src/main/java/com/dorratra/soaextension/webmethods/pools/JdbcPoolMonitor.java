/*
 * Reads four counts from each noticed webMethods JDBC connection pool by reflection and sets them
 * as integer metrics named "WebMethods|JDBC Connection Pools|<pool>:<metric>". noticeJDBCPool,
 * called from tracer finish hooks, creates the single monitor for the first pool of the expected
 * class, stores the pool object and records its cleaned name as monitored. stopMonitoringPool
 * moves a name from the monitored list to the deleted list. Each heartbeat queues work that first
 * destroys the metrics of deleted names, then updates monitored pools and drops stored pools whose
 * names are no longer monitored. The name lists are shared between tracer threads and queued work,
 * each guarded by its own lock.
 */
package com.dorratra.soaextension.webmethods.pools;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.task.ASimpleExecutableItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Periodically reports the metrics of the webMethods JDBC connection pools
 * noticed by JdbcPoolTracer; it is created for the first such pool.
 * 
 */
public class JdbcPoolMonitor implements ITimestampedRunnable {
	

	


	/**
	 * Pool objects noticed so far. The metric pass walks a snapshot from get() and removes entries
	 * whose names are no longer monitored.
	 */
	private static final PoolContainer tsArray = new PoolContainer();
	/**
	 * Names given to stopMonitoringPool and not yet processed. clearDeadMetrics turns each into
	 * four metric names and empties the list.
	 */
	private static final ArrayList<String> deletedPools = new ArrayList<String>();
	/**
	 * Trimmed, resource-safe names of pools still reported. A pool noticed twice is added twice,
	 * which is why removal loops.
	 */
	private static final ArrayList<String> monitoredPools = new ArrayList<String>();	
	static void noticeJDBCPool(Object jdbcConnectionPool) {
		if(jdbcConnectionPool!=null){			
			String className = jdbcConnectionPool.getClass().getName();
			if (className != null) {
				// Only this exact class creates the monitor and is stored, because the reflective
				// methods are looked up on it using this object's class loader.
				if ("com.wm.app.jdbc.JDBCConnectionPool".equals(className)) {
					// Lazy creation under instanceLock, so concurrent first calls build only one
					// monitor.
					synchronized (instanceLock) {
						if (instance == null)
							instance = new JdbcPoolMonitor(jdbcConnectionPool.getClass().getClassLoader());
					}
					tsArray.add(jdbcConnectionPool);
					}
					
			} 
			// This runs outside the class check above. The name is formatted the same way as in
			// getJDBCConnectionPoolName so that contains() matches later. A null name is stored as
			// null.
			try {
				String poolname = (String)WMUtils.invokeMethodOnObject(jdbcConnectionPool, "getPoolName");
				synchronized (monitoredPools) { monitoredPools.add(poolname == null ? null : WMUtils.formatToBeResourceSafe(poolname.trim())); }
			} catch (Exception e) {
				WMUtils.getLogger().debug(e);				
				WMUtils.getLogger().error(e.getMessage());
			}
		} 					
	} 
	
	
	static void stopMonitoringPool(String poolname) {
		// Null or empty names are ignored.
		if (poolname == null|| poolname.equals("")) return;
			else {
				// names are kept as the monitor reads them (trimmed, resource safe)
				poolname = WMUtils.formatToBeResourceSafe(poolname.trim());
				synchronized (deletedPools) { deletedPools.add(poolname); }
				// Removes every copy. The pool object stays in tsArray until the next metric pass
				// sees it is unmonitored and drops it.
				synchronized (monitoredPools) { while (monitoredPools.contains(poolname)) monitoredPools.remove(poolname); }
			}
	}

	private static JdbcPoolMonitor instance = null;
	private static final char[] instanceLock = new char[0];
	
	private IAgent agent = null;
	
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	private static final String BEGIN_METRIC_NAME		= "WebMethods|JDBC Connection Pools|";
	private static final String AVAILABLE_JDBC_CONNECTION_METRIC_NAME	= ":Available Connections";
	private static final String SIZE_JDBC_CONNECTION_POOL_METRIC_NAME	= ":Current Size";
	private static final String MAX_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME	= ":Max Size";
	private static final String MIN_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME	= ":Min Size";

 	private Method jDBCConnectionPool_avail = null;
 	private Method jDBCConnectionPool_size = null;
	private Method jDBCConnectionPool_getPoolName = null;
	private Method jDBCConnectionPool_getMaxConnections = null;
	private Method jDBCConnectionPool_getMinConnections = null;
	
	
	/**
	 * If any lookup throws, the remaining fields stay null and registration is skipped. That is
	 * why the metric code checks each method for null, and why execute checks the agent.
	 */
	private JdbcPoolMonitor(final ClassLoader jdbcConnectionPoolClassLoader) {
		
		try {
			agent = AgentShim.getAgent();
			jDBCConnectionPool_avail =  getMethod("com.wm.app.jdbc.JDBCConnectionPool", "avail", jdbcConnectionPoolClassLoader);
			jDBCConnectionPool_size =  getMethod("com.wm.app.jdbc.JDBCConnectionPool", "size", jdbcConnectionPoolClassLoader);
			jDBCConnectionPool_getPoolName = getMethod("com.wm.app.jdbc.JDBCConnectionPool", "getPoolName", jdbcConnectionPoolClassLoader);
			jDBCConnectionPool_getMaxConnections = getMethod("com.wm.app.jdbc.JDBCConnectionPool", "getMaxConnections", jdbcConnectionPoolClassLoader);
			jDBCConnectionPool_getMinConnections = getMethod("com.wm.app.jdbc.JDBCConnectionPool", "getMinConnections", jdbcConnectionPoolClassLoader);

			agent.IAgent_getCommonHeartbeat().addBehavior(this, "WebMethods JDBC Connection Pool Monitor",
				true,
				7500L,
				true);
			WMUtils.getLogger().info("WebMethods JDBC Connection Pools monitor started");
		} catch (Throwable t) {
			WMUtils.getLogger().error("Failed to start the WebMethods JDBC Connection Pools monitor", t);
		}
	}
	
	private Method getMethod(String className, String methodName, ClassLoader cl) throws ClassNotFoundException, NoSuchMethodException {
		Method method = null;
		// The class is loaded without running its static initializer. getDeclaredMethod finds only
		// methods declared by that class itself, not inherited ones.
		Class clazz = Class.forName(className, false, cl);
		method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		return method;
		}
	
	
	private void clearDeadMetrics(){
		Vector<String> deadMetrics = new Vector<String>();
		String metrickey = null;
		
		// Builds the names under the lock and clears the list. The metrics are removed only after
		// the lock is released. For pool "orders", the first name is "WebMethods|JDBC Connection
		// Pools|orders:Available Connections", followed by the Current Size, Max Size and Min Size
		// variants.
		synchronized (deletedPools) {
		for (String pool : deletedPools)
		{
			metrickey = BEGIN_METRIC_NAME + pool + AVAILABLE_JDBC_CONNECTION_METRIC_NAME;
			deadMetrics.addElement(metrickey);				
			metrickey = BEGIN_METRIC_NAME + pool + SIZE_JDBC_CONNECTION_POOL_METRIC_NAME;
			deadMetrics.addElement(metrickey);
			metrickey = BEGIN_METRIC_NAME + pool + MAX_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME;
			deadMetrics.addElement(metrickey);
			metrickey = BEGIN_METRIC_NAME + pool + MIN_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME;
			deadMetrics.addElement(metrickey);
		}
		deletedPools.clear();
		}
		for (String metricname : deadMetrics) {
			WMUtils.getLogger().debug("Destroying metric:" + metricname);
			destroyMetric(metricname);
		}
	}
	
	private void destroyMetric(String name) {
		try {
			// A failure is reported through the agent rather than thrown, so the remaining dead
			// metrics are still removed.
			agent.IAgent_getDataAccumulatorFactory().removeMetric(name);
		} catch (Exception e) {
			agent.IAgent_safeReportError("Could not remove JDBC Pool metric "  + name, e);
		}
	}
	/**
	 * sets the values of all JDBC Connection Pool metrics
	 */
	private void getJDBCConnectionPoolMetrics() {		
		
		// Works on a snapshot, so removing entries below does not disturb this loop.
		Object[] array = tsArray.get();
		for (int i = 0; i < array.length; i++) {
			Object jdbcConnectionPool = array[i];
			String poolName = null;
			if (jdbcConnectionPool != null)
			{
				// figure out the name of the pool
				poolName = getJDBCConnectionPoolName(jdbcConnectionPool);
				// A null name (missing method, failed call or empty result) skips the pool without
				// removing it, so it is tried again on the next run.
				if(poolName != null)
				{	
					boolean monitored;
					synchronized (monitoredPools) { monitored = monitoredPools.contains(poolName); }
					if (monitored) {
						// maintain a current count of the available jdbc connections 
						getJDBCConnectionPoolMetric(jdbcConnectionPool, jDBCConnectionPool_avail,
							BEGIN_METRIC_NAME + poolName + AVAILABLE_JDBC_CONNECTION_METRIC_NAME);
	
						// maintain a current count of the jdbc connection pool size
						getJDBCConnectionPoolMetric(jdbcConnectionPool, jDBCConnectionPool_size,
							BEGIN_METRIC_NAME + poolName + SIZE_JDBC_CONNECTION_POOL_METRIC_NAME);
						getJDBCConnectionPoolMetric(jdbcConnectionPool, jDBCConnectionPool_getMaxConnections,
								BEGIN_METRIC_NAME + poolName + MAX_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME);
						getJDBCConnectionPoolMetric(jdbcConnectionPool, jDBCConnectionPool_getMinConnections,
								BEGIN_METRIC_NAME + poolName + MIN_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME);
					}
					else	{
						// The name was stopped or never recorded, so the pool object is dropped
						// and later runs skip it.
						tsArray.remove(jdbcConnectionPool);
					}
				}
			
			}
			
		}
	}
	
	/**
	 * Returns the resource safe name of the pool, or null if it cannot be determined.
	 */
	private String getJDBCConnectionPoolName(Object threadPool) {
		String poolName = null;
		if (jDBCConnectionPool_getPoolName != null) {
			try {
				Object poolNameObject = jDBCConnectionPool_getPoolName.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if (poolNameObject != null && poolNameObject instanceof String) {
					poolName = (String) poolNameObject;
					poolName = poolName.trim();
					poolName = WMUtils.formatToBeResourceSafe(poolName);						
				} else {
					// A null or non-String result gets a fixed placeholder name instead of
					// skipping the pool.
					poolName = "UnknownPool";	// Assigning a non-empty default name.
					WMUtils.getLogger().debug("In getJDBCConnectionPoolName, assigned a default value to poolName: "+ poolName);						
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("Failed to get the name of the pool", e);
			}
			
			// An empty formatted name becomes null so that the caller skips the pool.
			if(poolName != null && poolName.length() < 1)	{
				poolName = null;
				WMUtils.getLogger().debug("In getJDBCConnectionPoolName, poolName was empty, changing it to null");
			}
		} else {
			// the method lookup failed when the monitor was created
			WMUtils.getLogger().debug("In getJDBCConnectionPoolName: objectPool_getPoolName is null!");			
		}

		return poolName;
	}
	


	private void getJDBCConnectionPoolMetric(Object threadPool, Method method, String metricName) {
		
	
		
		if (method != null) {
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				
				
				if (numberObject != null) {
					// Only Integer results are recorded. Any other return type is ignored without
					// logging.
					if(numberObject instanceof Integer)	{
						Integer numberInteger = (Integer) numberObject;
						int numberInt = numberInteger.intValue();
						
						IIntegerFluctuatingCounterDataAccumulator counter = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
						
						// Shut-off accumulators are left unchanged.
						if (!counter.IDataAccumulator_isShutOff()) {
							counter.IIntegerCounterDataAccumulator_setValue(numberInt);
						}
					}
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, e);
			}
		} else {
			// the method lookup failed when the monitor was created
			WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");		
		}
	}

	/**
	 * Queues the metric update on the agent's shared async queue.
	 */
	public void ITimestampedRunnable_execute(long timestamp) {
		// A null agent means the constructor failed before registration, so nothing is queued.
		if (agent != null) {
		
			// The work runs on the shared async queue. Deletions are applied before the update
			// pass, so a stopped pool's metrics are not set again in the same run.
			agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {
				public void IExecutableItem_execute() {
					clearDeadMetrics();
					getJDBCConnectionPoolMetrics();
				}			
			});
		}
		
	}

	
}
