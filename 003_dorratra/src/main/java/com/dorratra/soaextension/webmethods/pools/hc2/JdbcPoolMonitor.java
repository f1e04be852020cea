/*
 * Reports gauge values for webMethods JDBC connection pools to the agent. A tracer hands pool
 * objects to noticeJDBCPool, which lazily creates the single monitor bound to that pool's class
 * loader, keeps a weak reference to the pool and records its name as monitored. On each
 * common-heartbeat tick the monitor queues a task on the agent's shared async queue. That task
 * first destroys the metrics of pools passed to stopMonitoringPool, then reads available, current,
 * max and min connection counts by reflection and writes them into per-metric global gatherers.
 * Pool names are trimmed and made resource safe in each place, so the monitored list, the deleted
 * list and the metric keys agree.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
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
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class JdbcPoolMonitor implements ITimestampedRunnable {

	/**
	 * Only objects whose runtime class name equals the webMethods pool class name create the
	 * monitor and join the weak pool list; a subclass does not match, because names are compared
	 * rather than types.
	 */
	static void noticeJDBCPool(Object jdbcConnectionPool) {
		if (jdbcConnectionPool != null) {
			String className = jdbcConnectionPool.getClass().getName();
			if (className != null && JDBCConnectionPoolClassName.equals(className)) {
				// The singleton is created under instanceLock so that concurrent traced threads
				// build it only once. The first matching pool's class loader is the one used to
				// resolve all the reflective methods.
				synchronized (instanceLock) {
					if (instance == null) {
						instance = new JdbcPoolMonitor(jdbcConnectionPool.getClass().getClassLoader());
					}
				}
				// Held weakly, so a pool that webMethods drops can still be garbage collected;
				// PoolContainer.get then prunes its entry.
				tsArray.add(jdbcConnectionPool);
			}
			try {
				// This uses its own reflective call rather than the cached Method fields. Any
				// failure is logged and no name is recorded for this notice.
				String poolname = (String) WMUtils.invokeMethodOnObject(jdbcConnectionPool, "getPoolName");
				// The same name can be added again each time a pool is noticed; there is no
				// duplicate check. It is kept trimmed and resource safe, as the monitor reads it.
				synchronized (monitoredPools) {
					monitoredPools.add(poolname == null ? null : WMUtils.formatToBeResourceSafe(poolname.trim()));
				}
			} catch (Exception e) {
				WMUtils.getLogger().debug(e);
				WMUtils.getLogger().error(e.getMessage());
			}
		}
	}

	static void stopMonitoringPool(String poolname) {
		// Null or empty names are ignored and nothing is scheduled for deletion.
		if (poolname == null || (poolname != null && poolname.equals(""))) {
			return;
		}
		// Names are kept as getJDBCConnectionPoolName reads them (trimmed, resource safe), so the
		// lookup and the metric names match.
		poolname = WMUtils.formatToBeResourceSafe(poolname.trim());
		// Queued for clearDeadMetrics, which runs in the next heartbeat task and empties this
		// list.
		synchronized (deletedPools) {
			deletedPools.add(poolname);
		}
		synchronized (monitoredPools) {
			// ArrayList.remove(Object) drops only the first match, and noticeJDBCPool can add a
			// name several times, so this loops until none remain. The next metrics pass then
			// drops the pool object from tsArray.
			while (monitoredPools.contains(poolname)) {
				monitoredPools.remove(poolname);
			}
		}
	}

	/**
	 * Locks the list itself, as add and remove do, since traced threads and the monitor task touch
	 * it concurrently.
	 */
	private static boolean isMonitored(String poolName) {
		synchronized (monitoredPools) {
			return monitoredPools.contains(poolName);
		}
	}

	/**
	 * Weak references to pool objects, filled by traced threads (add) and read or pruned by the
	 * monitor task (get, remove).
	 */
	private static final PoolContainer tsArray = new PoolContainer();
	
	/**
	 * Names of pools whose metrics must be destroyed on the next run; guarded by locking the list.
	 */
	private static final ArrayList<String> deletedPools = new ArrayList<String>();
	
	/**
	 * Names currently reported; it may hold duplicates and null, and is guarded by locking the
	 * list.
	 */
	private static final ArrayList<String> monitoredPools = new ArrayList<String>();
	
	/**
	 * Created at most once, by noticeJDBCPool, and read only to tell whether that creation has
	 * happened.
	 */
	private static JdbcPoolMonitor instance = null;
	private static final char[] instanceLock = new char[0];
	/**
	 * Stays null if AgentShim.getAgent throws, which makes every heartbeat run return at once.
	 */
	private IAgent agent = null;

	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	private static final String JDBCConnectionPoolClassName = "com.wm.app.jdbc.JDBCConnectionPool";
	private static final String BEGIN_METRIC_NAME = "WebMethods|JDBC Connection Pools|";
	private static final String AVAILABLE_JDBC_CONNECTION_METRIC_NAME = ":Available Connections";
	private static final String SIZE_JDBC_CONNECTION_POOL_METRIC_NAME = ":Current Size";
	private static final String MAX_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME = ":Max Size";
	private static final String MIN_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME = ":Min Size";

	/**
	 * Resolved once in the constructor. A failed lookup leaves that field and every field resolved
	 * after it null, and the metric methods then log and skip.
	 */
	private Method jDBCConnectionPool_avail = null;
	private Method jDBCConnectionPool_size = null;
	private Method jDBCConnectionPool_getPoolName = null;
	private Method jDBCConnectionPool_getMaxConnections = null;
	private Method jDBCConnectionPool_getMinConnections = null;

	/**
	 * One repository holder per metric kind, shared by all pools. Each metric call sets it to the
	 * current pool's gatherer right before updating, so it carries the value only between those
	 * two steps.
	 */
	private final AtomicReference<IRepository> fAvailRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fSizeRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fMaxRep = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fMinRep = new AtomicReference<IRepository>();
		
	/**
	 * Resolves the pool methods and registers with the agent's common heartbeat, which is what
	 * makes ITimestampedRunnable_execute run. Any failure is logged and leaves a monitor that does
	 * only part of its work, or none.
	 */
	private JdbcPoolMonitor(ClassLoader jdbcConnectionPoolClassLoader) {
		try {
			this.agent = AgentShim.getAgent();
			this.jDBCConnectionPool_avail = getMethod(JDBCConnectionPoolClassName, "avail", jdbcConnectionPoolClassLoader);
			this.jDBCConnectionPool_size = getMethod(JDBCConnectionPoolClassName, "size", jdbcConnectionPoolClassLoader);
			this.jDBCConnectionPool_getPoolName = getMethod(JDBCConnectionPoolClassName, "getPoolName", jdbcConnectionPoolClassLoader);
			this.jDBCConnectionPool_getMaxConnections = getMethod(JDBCConnectionPoolClassName, "getMaxConnections", jdbcConnectionPoolClassLoader);
			this.jDBCConnectionPool_getMinConnections = getMethod(JDBCConnectionPoolClassName, "getMinConnections", jdbcConnectionPoolClassLoader);
			
			// Registered last, so the heartbeat is set up only when all five method lookups
			// succeeded.
			agent.IAgent_getCommonHeartbeat().addBehavior(this, 
					"WebMethods JDBC Connection Pool Monitor", 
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
		// With initialize false, the class is loaded through the pool's loader without running its
		// static initializers. getDeclaredMethod finds only a no-argument method declared on that
		// exact class, not an inherited one, and lookup failures propagate to the constructor.
		Class clazz = Class.forName(className, false, cl);
		method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		return method;
	}
	
	/**
	 * Turns each deleted pool name into its four metric keys, then removes each metric's global
	 * gatherer. For a name P the keys are WebMethods|JDBC Connection Pools|P:Available
	 * Connections, and the same prefix with :Current Size, :Max Size and :Min Size.
	 */
	private void clearDeadMetrics() {
		Vector<String> deadMetrics = new Vector<String>();
		String metrickey = null;
		synchronized (deletedPools) {
			for (String pool : deletedPools) {
				metrickey = BEGIN_METRIC_NAME + pool + AVAILABLE_JDBC_CONNECTION_METRIC_NAME;
				deadMetrics.addElement(metrickey);
				metrickey = BEGIN_METRIC_NAME + pool + SIZE_JDBC_CONNECTION_POOL_METRIC_NAME;
				deadMetrics.addElement(metrickey);
				metrickey = BEGIN_METRIC_NAME + pool + MAX_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME;
				deadMetrics.addElement(metrickey);
				metrickey = BEGIN_METRIC_NAME + pool + MIN_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME;
				deadMetrics.addElement(metrickey);
			}
			for (String metricName : deadMetrics) {
				WMUtils.getLogger().debug("Destroying metric:" + metricName);
				AgentMetric metric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName,
						257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
				destroyMetric(metric);
			}
			// Cleared inside the same lock, so stopMonitoringPool cannot add a name between the
			// loop and the clear that would then be dropped unprocessed.
			deletedPools.clear();
		}
	}
	
	/*
	 * Destroy the specified metric.
	 */
	private void destroyMetric(AgentMetric metric) {
		// Failures are reported to the agent rather than thrown, so the remaining dead metrics in
		// clearDeadMetrics are still destroyed.
		try {
			WilyTransactionStructure.removeGlobalGatherer(AAgentMetricArray.getInstance(metric));						
		} catch (Exception e) {
			this.agent.IAgent_safeReportError("Could not remove JDBC Pool metric " + metric.toString(), e);
		}		
	}
	
	private void getJDBCConnectionPoolMetrics() {
		// Snapshot of the live pools; get prunes collected references, so entries here are not
		// cleared ones.
		Object[] array = tsArray.get();
		for (int i = 0; i < array.length; i++) {
			Object jdbcConnectionPool = array[i];
			if (jdbcConnectionPool != null) {
				String poolName = getJDBCConnectionPoolName(jdbcConnectionPool);
				// A null name (the lookup threw or the formatted name was empty) skips the pool
				// for this cycle but keeps it in the list.
				if (poolName != null) {
					// A pool whose name was stopped, or never recorded, is removed from the weak
					// list and is not checked again unless the tracer notices it anew.
					if (isMonitored(poolName)) {
						getJDBCConnPoolAvailMetric(jdbcConnectionPool, jDBCConnectionPool_avail, BEGIN_METRIC_NAME + poolName
								+ AVAILABLE_JDBC_CONNECTION_METRIC_NAME);
						getJDBCConnPoolSizeMetric(jdbcConnectionPool, jDBCConnectionPool_size, BEGIN_METRIC_NAME + poolName
								+ SIZE_JDBC_CONNECTION_POOL_METRIC_NAME);
						getJDBCConnPoolMaxMetric(jdbcConnectionPool, jDBCConnectionPool_getMaxConnections, BEGIN_METRIC_NAME + poolName
								+ MAX_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME);
						getJDBCConnPoolMinMetric(jdbcConnectionPool, jDBCConnectionPool_getMinConnections, BEGIN_METRIC_NAME + poolName
								+ MIN_SIZE_JDBC_CONNECTION_POOL_METRIC_NAME);
					} else {
						tsArray.remove(jdbcConnectionPool);
					}
				}
			}
		}
	}

	/**
	 * Returns the trimmed, resource-safe name. It returns UnknownPool when the call yields null or
	 * a non-String, and null when the call throws or the formatted name is empty.
	 */
	private String getJDBCConnectionPoolName(Object threadPool) {
		String poolName = null;
		if (jDBCConnectionPool_getPoolName != null) {
			try {
				Object poolNameObject = jDBCConnectionPool_getPoolName.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((poolNameObject != null) && (poolNameObject instanceof String)) {
					poolName = (String) poolNameObject;
					poolName = poolName.trim();
					poolName = WMUtils.formatToBeResourceSafe(poolName);
				} else {
					poolName = "UnknownPool";
					WMUtils.getLogger().debug("In getJDBCConnectionPoolName, assigned a default value to poolName: " + poolName);
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("Failed to get the name of the pool", e);
			}

			// if we already created a poolname for the monitor, check that it has enough
			// length to be useful
			if (poolName != null && poolName.length() < 1) {
				poolName = null;
				WMUtils.getLogger().debug("In getJDBCConnectionPoolName, poolName was empty, changing it to null");
			}
		} else {
			WMUtils.getLogger().debug("In getJDBCConnectionPoolName: objectPool_getPoolName is null!");
		}
		return poolName;
	}

	private void getJDBCConnectionPoolMetric(Object threadPool, Method method, String metricName) {
		if (method != null) {
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((numberObject != null) && (numberObject instanceof Integer)) {
					Integer numberInteger = (Integer) numberObject;
					int numberInt = numberInteger.intValue();

					IIntegerFluctuatingCounterDataAccumulator counter = this.agent.IAgent_getDataAccumulatorFactory()
							.safeGetIntegerFluctuatingCounterDataAccumulator(metricName);

					// Set the accumulator value if not shut off
					if (!counter.IDataAccumulator_isShutOff()) {
						counter.IIntegerCounterDataAccumulator_setValue(numberInt);

						WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric, REPORTED " + numberInt + " for metric " + metricName);
					}

				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, e);
			}
		} else {
			WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
		}
	}

	/**
	 * Reads the available count by reflection and feeds it to the metric's global gatherer. The
	 * first time a metric is seen, it creates and registers a new SharedDataStructure3. A null or
	 * non-Integer result reports nothing, and any failure is logged as a warning.
	 */
	private void getJDBCConnPoolAvailMetric(Object threadPool, Method method, String metricName) {
		if (method != null) {
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((numberObject != null) && (numberObject instanceof Integer)) {
					Integer numberInteger = (Integer) numberObject;
					int numberInt = numberInteger.intValue();
					
					AgentMetric availMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName,
							257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					
					// Reusing an existing gatherer keeps one repository per metric name across
					// cycles and across pools that share a name.
					IRepository prevSize = WilyTransactionStructure.getGlobalGatherer(AAgentMetricArray.getInstance(availMetric));
					if (prevSize != null) {
						this.fAvailRep.set(prevSize);
					} else {
						CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
						IRepository newSize = new SharedDataStructure3(wrapper);
						WilyTransactionStructure.putIntoGlobalGathererIfAbsent(availMetric, newSize);
						this.fAvailRep.set(newSize);
					}
					long startTime = 0;
					long endTime = 0;					
					this.fAvailRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, e);
			}
		} else {
			WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
		}
	}

	/**
	 * Same steps as the available-count method, for the current pool size, using fSizeRep.
	 */
	private void getJDBCConnPoolSizeMetric(Object threadPool, Method method, String metricName) {
		if (method != null) {
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((numberObject != null) && (numberObject instanceof Integer)) {
					Integer numberInteger = (Integer) numberObject;
					int numberInt = numberInteger.intValue();
					
					AgentMetric sizeMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName,
							257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					
					IRepository prevSize = WilyTransactionStructure.getGlobalGatherer(AAgentMetricArray.getInstance(sizeMetric));
					if (prevSize != null) {
						this.fSizeRep.set(prevSize);
					} else {
						CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
						IRepository newSize = new SharedDataStructure3(wrapper);
						WilyTransactionStructure.putIntoGlobalGathererIfAbsent(sizeMetric, newSize);
						this.fSizeRep.set(newSize);
					}
					long startTime = 0;
					long endTime = 0;					
					this.fSizeRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, e);
			}
		} else {
			WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
		}
	}
	
	/**
	 * Same steps, for the configured maximum connections, using fMaxRep.
	 */
	private void getJDBCConnPoolMaxMetric(Object threadPool, Method method, String metricName) {
		if (method != null) {
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((numberObject != null) && (numberObject instanceof Integer)) {
					Integer numberInteger = (Integer) numberObject;
					int numberInt = numberInteger.intValue();
					
					AgentMetric maxMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName,
							257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					
					IRepository prevSize = WilyTransactionStructure.getGlobalGatherer(AAgentMetricArray.getInstance(maxMetric));
					if (prevSize != null) {
						this.fMaxRep.set(prevSize);
					} else {
						CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
						IRepository newSize = new SharedDataStructure3(wrapper);
						WilyTransactionStructure.putIntoGlobalGathererIfAbsent(maxMetric, newSize);
						this.fMaxRep.set(newSize);
					}
					long startTime = 0;
					long endTime = 0;					
					this.fMaxRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, e);
			}
		} else {
			WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
		}
	}

	/**
	 * Same steps, for the configured minimum connections, using fMinRep.
	 */
	private void getJDBCConnPoolMinMetric(Object threadPool, Method method, String metricName) {
		if (method != null) {
			try {
				Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((numberObject != null) && (numberObject instanceof Integer)) {
					Integer numberInteger = (Integer) numberObject;
					int numberInt = numberInteger.intValue();

					AgentMetric minMetric = this.agent.IAgent_getDataAccumulatorFactory().safeGetMetricOfType(metricName,
							257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					
					IRepository prevSize = WilyTransactionStructure.getGlobalGatherer(AAgentMetricArray.getInstance(minMetric));
					if (prevSize != null) {
						this.fMinRep.set(prevSize);
					} else {
						CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
						IRepository newSize = new SharedDataStructure3(wrapper);
						WilyTransactionStructure.putIntoGlobalGathererIfAbsent(minMetric, newSize);
						this.fMinRep.set(newSize);
					}
					long startTime = 0;
					long endTime = 0;					
					this.fMinRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);						
				}
			} catch (Throwable e) {
				WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, e);
			}
		} else {
			WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
		}
	}
	
	/*
	 * Runs regularly. Regularly retrieves current connection pool metrics. 
	 * Regularly deletes dead metrics.
	 */
	public void ITimestampedRunnable_execute(long timestamp) {
		// Returns at once when no agent was obtained in the constructor.
		final IAgent fAgent = agent;
		if (fAgent == null){
			return;
		}
		// The work runs on the agent's shared async queue, not on the heartbeat thread. Deletions
		// are handled first, so a stopped pool's metrics are destroyed before the same task drops
		// its object from the weak list.
		fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {
			public void IExecutableItem_execute() {
				clearDeadMetrics();
				getJDBCConnectionPoolMetrics();				
			}
		});		
	}

}
