package com.dorratra.soaextension.webmethods.adapters.tracer.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.pools.PoolContainer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.task.ASimpleExecutableItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class runs in the Introscope Agent and grabs metrics based on WMConnectionPool objects.
 *
 */
public class JcaPoolMonitor implements ITimestampedRunnable {
    private static final boolean debugEnabled = false;

	/**
	 * This static method tells this monitor that the specified object is the now-live JCA connection pool that 
	 * will need to be monitored periodically.
	 * @param jcaConnectionPool An object which is expected to be an instance of com.wm.app.b2b.server.jca.WmConnectionPool
	 */
	static void noticeJCAPool(final Object jcaConnectionPool) {
		// getInstance returns null for anything but a WmConnectionPool, so other objects are
		// ignored here. The first matching pool also creates the monitor.
		final JcaPoolMonitor monitor = getInstance(jcaConnectionPool);
		if(null != monitor) {
			monitor.monitorPool(jcaConnectionPool);
		}
	}
	/**
	 * This static method tells this monitor to stop monitoring of the specified object.
	 * @param jcaConnectionPool An object which is expected to be an instance of com.wm.app.b2b.server.jca.WmConnectionPool
	 */
	static void removeJCAPool(final Object jcaConnectionPool) {
		// This uses the same class-name filter as noticeJCAPool. If no pool has been noticed yet,
		// a removal also creates the monitor.
		final JcaPoolMonitor monitor = getInstance(jcaConnectionPool);
		if(null != monitor) {
			monitor.stopMonitoringPool(jcaConnectionPool);
		}
	}

	
	/** If the object provided is an instance of com.wm.app.b2b.server.jca.WmConnectionPool, then this method
	 * will return the instance of JcaPoolMonitor.  Otherwise, null is returned.
	 * @param jcaConnectionPool The object which is expected to be an instance of com.wm.app.b2b.server.jca.WmConnectionPool
	 * @return the monitor, or null
	 */
	private static JcaPoolMonitor getInstance(final Object jcaConnectionPool) {
		// The class is matched by name rather than instanceof because it is only known by name
		// here. The single monitor is created lazily under instanceLock, using the classloader of
		// the first matching pool, and every reflective handle comes from that loader.
		JcaPoolMonitor returnedObject = null;
		
			if(null != jcaConnectionPool) {
				final String className = jcaConnectionPool.getClass().getName();
				if((null != className) && (WM_CONNECTION_POOL_CLASS_NAME.equals(className))) {
					synchronized (instanceLock) {
						if(null == instance) {
							instance = new JcaPoolMonitor(jcaConnectionPool.getClass().getClassLoader());
						}
					} 
					returnedObject = instance;
				}
			}
		return returnedObject;
	}

	
	
	/** the one and only allowed instance of this class */
    private static JcaPoolMonitor instance = null;
	/** the object used to synchronize access to instance */
    private final static char[] instanceLock = new char[0];
    /**
     * These are shared empty arrays for looking up and invoking no-argument methods, so no array
     * is allocated on each call.
     */
    private final static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    private final static Class[] EMPTY_CLASS_ARRAY = new Class[0];
    /** the name of the WebMethods class that will be used to do reflective access to the class */
    private final static String WM_CONNECTION_POOL_CLASS_NAME = "com.wm.app.b2b.server.jca.WmConnectionPool";
    /**
     * A metric name is this prefix, the pool name and a suffix. For example, pool name "Node1"
     * gives "WebMethods|Adapter Connection Pools|Node1:Available Connections".
     */
    private final static String BEGIN_METRIC_NAME = "WebMethods|Adapter Connection Pools|";
    private final static String AVAILABLE_JCA_CONNECTION_METRIC_NAME = ":Available Connections";
    private final static String SIZE_JCA_CONNECTION_POOL_METRIC_NAME = ":Current Size";
    private final static String MAX_SIZE_JCA_CONNECTION_POOL_METRIC_NAME = ":Max Size";
    private final static String MIN_SIZE_JCA_CONNECTION_POOL_METRIC_NAME = ":Min Size";
    /** the container of JCA connection pool objects that we are monitoring */
    private final PoolContainer poolContainer = new PoolContainer();
    /** The agent object used to interface with the IAgent for the current JVM */
    private IAgent agent = null;
    /** the module used to log outputs */
    private final Module module = WMUtils.getModule();
    
   
    /* reflective access to the WM initializes all of these other variables */ 
    /** the WmConnectionPool method that returns the available connections of a pool */
    private Method wmConnectionPool_getAvailConnections = null;
    
    /** the WmConnectionPool method that returns the current size of a pool */
    private Method wmConnectionPool_totalConnections = null;
    
    /** the WmConnectionPool method that returns the maximum size of a pool */
    private Method wmConnectionPool_getMaxConnections = null;
    
    /** the WmConnectionPool method that returns the minimun size of a pool */
    private Method wmConnectionPool_getMinConnections = null;
    
    /* the WmConnectionPool field holding the flag that indicates whether or not the pool is poolable */
    private Field wmConnectionPool__pooleable = null;
    
    /* the WmConnectionPool field holding the mcf used to pull out the adapter name */
    private Field wmConnectionPool__mcf = null;
    
    /**
     * This is resolved lazily on the first pool-name lookup, from the classloader of the pool's
     * _mcf object, not in the constructor.
     */
    private Method wmManagedConnectionFactory_getNodeName = null;
    
    /**
     * This stays null until the first successful class lookup in getJCAPoolName, and after that it
     * is never reloaded.
     */
    private Class wmManagedConnectionFactoryClass = null;

    /**
     * These hold the repository last used for each metric kind. They are shared by all pools, so
     * after a collection cycle each one holds the repository of the last pool updated.
     */
    private final AtomicReference<IRepository> fAvailRep = new AtomicReference<>();

    private final AtomicReference<IRepository> fSizeRep = new AtomicReference<>();

    private final AtomicReference<IRepository> fMaxRep = new AtomicReference<>();

    private final AtomicReference<IRepository> fMinRep = new AtomicReference<>();
    
	/**
     * Constructor for this class.
     */
    private JcaPoolMonitor(final ClassLoader jcaConnectionPoolClassLoader) {
		
		/* make sure we know how to access the methods */
		try {
	    	/* get the agent object */
	    	agent = AgentShim.getAgent();
	    	
			/* the class may be loaded by a different classloader than the one that loaded this monitor.
			 * use the classloader of the class so that we can properly load classes
			 */
			wmConnectionPool_getAvailConnections = getMethod(WM_CONNECTION_POOL_CLASS_NAME, "getAvailConnections", jcaConnectionPoolClassLoader);
	    	
			// The lookups run in this order. The first one that throws leaves every later handle
			// null and skips the heartbeat registration.
			wmConnectionPool_totalConnections = getMethod(WM_CONNECTION_POOL_CLASS_NAME, "getTotalConnections", jcaConnectionPoolClassLoader);
			
			wmConnectionPool_getMaxConnections = getMethod(WM_CONNECTION_POOL_CLASS_NAME, "getMaxConnections", jcaConnectionPoolClassLoader);
			
			wmConnectionPool_getMinConnections = getMethod(WM_CONNECTION_POOL_CLASS_NAME, "getMinConnections", jcaConnectionPoolClassLoader);
			
			// getField makes _pooleable and _mcf readable even if they are not public. A missing
			// field throws just like a missing method.
			wmConnectionPool__pooleable = getField(WM_CONNECTION_POOL_CLASS_NAME, "_pooleable", jcaConnectionPoolClassLoader);
			
			wmConnectionPool__mcf = getField(WM_CONNECTION_POOL_CLASS_NAME, "_mcf", jcaConnectionPoolClassLoader);
			
	        /* add this object to the monitoring queue */
			agent.IAgent_getCommonHeartbeat().addBehavior(this, "WebMethods JCA Connection Pool Monitor", true, 7500L, true);
			
			WMUtils.getLogger().info("WebMethods JCA Connection Pools monitor started");
		} catch (Throwable t) {
        	// On any failure the instance still exists and is returned by getInstance. Without the
        	// heartbeat registration, though, no metrics are ever collected.
        	WMUtils.getLogger().error("Failed to start the WebMethods JCA Connection Pools monitor", t);
		}
    }
	
    
    /**
	 * This method tells the monitor that a newly created instance of JCAPool has occurred, and that
	 * the monitor needs to pay attention to this pool.
	 * @param jcaConnectionPool Supposedly an instance of com.wm.app.b2b.server.jca.WmConnectionPool
	 */
	private void monitorPool(final Object jcaConnectionPool) {
		// Only poolable pools are added. A pool whose flag cannot be read counts as not poolable
		// and is never monitored.
		if(null != jcaConnectionPool) {
			final String className = jcaConnectionPool.getClass().getName();
			if((null != className) && (WM_CONNECTION_POOL_CLASS_NAME.equals(className)) && 
					isPoolable(jcaConnectionPool)) {
                poolContainer.add(jcaConnectionPool);
			}
		}
	}
	
	/**
	 * This method tells the monitor that it needs to remove the specified object from it's list of object
	 * to be monitored.
	 * @param jcaConnectionPool the object to stop monitoring
	 */
	private void stopMonitoringPool(final Object jcaConnectionPool) {
		// A null argument is ignored.
		if(null != jcaConnectionPool) {
			poolContainer.remove(jcaConnectionPool);
		}
	}
	
	
	/**
	 * Given a class name, use the given loader to get access to a declared method with no arguments.
	 * @param className the name of the class whose method we want.
	 * @param methodName the name of the method we want
	 * @param cl the classloader that current knows how to access the class specified by className
	 * @return the method or throws exception
	 * @throws ClassNotFoundException thrown if we can't load the class dynamically with the specified classloader
	 * @throws NoSuchMethodException thrown if we can't find the method in the class
	 */
	private Method getMethod(final String className, final String methodName, final ClassLoader cl) 
			throws ClassNotFoundException, NoSuchMethodException {
		Method method = null;
		
		// initialize=false means this lookup does not run the class's static initializer.
		final Class clazz = Class.forName(className, false, cl);
		
		// getDeclaredMethod finds only methods declared on this exact class with no parameters. An
		// inherited method is not found and causes NoSuchMethodException.
		method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		
		return method;
	}
	
	/**
	 * Given a class, get access to a declared method with no arguments.
	 * @param clazz the class whose method we want.
	 * @param methodName the name of the method we want
	 * @return the method or throws exception
	 * @throws ClassNotFoundException declared for symmetry with the class name variant
	 * @throws NoSuchMethodException thrown if we can't find the method in the class
	 */
	private Method getMethod(final Class clazz, final String methodName) 
			throws ClassNotFoundException, NoSuchMethodException {
		Method method = null;
		
		// Only methods declared directly on clazz are found, so a getNodeName inherited from a
		// superclass fails the lookup.
		method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		
		return method;
	}
	
	private Field getField(final String className, final String fieldName, final ClassLoader cl)
			throws ClassNotFoundException, SecurityException, NoSuchFieldException {
		Field field = null;
		
		final Class clazz = Class.forName(className, false, cl);
		
		field = clazz.getDeclaredField(fieldName);
		// setAccessible can throw SecurityException where access checks forbid it. That exception
		// propagates to the constructor's catch.
		field.setAccessible(true); //This allows to get the value of field from the class
		
		return field;
	}
	
	/**
	 * Returns true only when the _pooleable flag reads as true. Any read error yields false.
	 */
	private boolean isPoolable(final Object jcaConnectionPool) {
		boolean result = false;
		
		final String className = jcaConnectionPool.getClass().getName();
		if((null != className) && (WM_CONNECTION_POOL_CLASS_NAME.equals(className)) && (null != wmConnectionPool__pooleable)) {
			try{
				// getBoolean throws IllegalArgumentException when the field is not boolean or the
				// object is not of the declaring class; both end as false.
				result = wmConnectionPool__pooleable.getBoolean(jcaConnectionPool);
			}catch(IllegalArgumentException iae) {
				
			}catch(IllegalAccessException ie) {
				//errors reading the poolable flag are ignored; the pool is then treated as not poolable
			}
		}
		
		return result;
	}
	
	/**
	 * This method loops through all the available adapter connection pools, getting each of the metrics for a pool and stores
	 * the value in a Metric within the Introscope Agent.
	 * 
	 */
	private void getJCAPoolMetrics() {
		// Null entries are skipped. A pool whose name cannot be resolved gets no metrics in this
		// cycle, and the name is resolved again on every cycle.
		final Object[] array = poolContainer.get();
		for(int i = 0; i < array.length; i++) {
			final Object jcaPool = array[i];
			if(null != jcaPool) {
				final String poolName = getJCAPoolName(jcaPool);
				
				if(null != poolName) {
					/* Get all the metrics for the pool */
					getJCAPoolMetric(jcaPool, wmConnectionPool_getAvailConnections,
							new StringBuilder().append(BEGIN_METRIC_NAME)
							.append(poolName)
							.append(AVAILABLE_JCA_CONNECTION_METRIC_NAME).toString());
					
					getJCAPoolMetric(jcaPool, wmConnectionPool_totalConnections,
							new StringBuilder().append(BEGIN_METRIC_NAME)
							.append(poolName)
							.append(SIZE_JCA_CONNECTION_POOL_METRIC_NAME).toString());
					
					getJCAPoolMetric(jcaPool, wmConnectionPool_getMaxConnections,
							new StringBuilder().append(BEGIN_METRIC_NAME)
							.append(poolName)
							.append(MAX_SIZE_JCA_CONNECTION_POOL_METRIC_NAME).toString());
					
					getJCAPoolMetric(jcaPool, wmConnectionPool_getMinConnections,
							new StringBuilder().append(BEGIN_METRIC_NAME)
							.append(poolName)
							.append(MIN_SIZE_JCA_CONNECTION_POOL_METRIC_NAME).toString());
				}
			}
		}
	}

	/**
	 * Given a JCA Pool return the name for the pool
	 * @param jcaPool the JCA pool
	 * @return String name of the JCA pool
	 */
	private String getJCAPoolName(final Object jcaPool)  {
		// Returns the trimmed, resource-safe node name of the pool's managed connection factory.
		// It returns "UnknownConnection" when getNodeName gives null or a non-String. It returns
		// null, so no metrics are written, when the name ends up empty, when the factory is not a
		// WmManagedConnectionFactory, or when any step throws.
		String poolName = null;
		if(null != wmConnectionPool__mcf) { 
			try {
				final Object managedConnectionFactory = wmConnectionPool__mcf.get(jcaPool);
	
				// The class and getNodeName are resolved once, from the first factory's
				// classloader. Once the class is set, the method lookup is not retried even if it
				// left the method null. A null _mcf value throws at getClass; the catch below
				// handles it and the pool gets no name.
				if(null == wmManagedConnectionFactoryClass) {
					wmManagedConnectionFactoryClass = Class.forName("com.wm.adk.connection.WmManagedConnectionFactory", false, managedConnectionFactory.getClass().getClassLoader() );
					if(null != wmManagedConnectionFactoryClass) {
						wmManagedConnectionFactory_getNodeName = getMethod(wmManagedConnectionFactoryClass, "getNodeName");
					}
				}
					
				// isAssignableFrom keeps invoke from being called on a factory of another type or
				// from another classloader.
				if(null != wmManagedConnectionFactoryClass && null != wmManagedConnectionFactory_getNodeName &&
						null != managedConnectionFactory && null != wmManagedConnectionFactoryClass &&
						wmManagedConnectionFactoryClass.isAssignableFrom(managedConnectionFactory.getClass())) {
		    		final Object nodeNameObject = wmManagedConnectionFactory_getNodeName.invoke(managedConnectionFactory, EMPTY_OBJECT_ARRAY);
		    		if((null != nodeNameObject) && nodeNameObject instanceof String) {
		    			poolName = (String)nodeNameObject;
		    			poolName = poolName.trim();
		    			poolName = WMUtils.formatToBeResourceSafe(poolName);
		    		}else {
		    			poolName = "UnknownConnection";
	    				WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolName, assigned a default value to poolName: ")
	    						.append(poolName).toString());
		    		}
				}
			}catch(Throwable t){
	    		WMUtils.getLogger().warn("Failed to get the name of the pool", t);
			}
			// An empty name would give a metric such as "WebMethods|Adapter Connection
			// Pools|:Current Size", so it becomes null and no metric is written.
			if(null != poolName && poolName.length() < 1) {
				poolName = null; //Make sure we do not add metric to the agent if the name is empty
				WMUtils.getLogger().debug("In getJCAPoolName, poolName was empty, changing it to \"Unknown\"");
			}
		} else {
			WMUtils.getLogger().debug("In getJCAPoolName: objectPool_getPoolName is null!");
		}
		return poolName;
	}
	
	
	
	/**
	 * Only Integer results are recorded; any other result type is dropped without logging.
	 * Invocation failures are logged and do not stop the other metrics of the pool.
	 */
	private void getJCAPoolMetric(final Object jcaPool, final Method method, final String metricName) {
		if(null != method) {
	    	try {
	    		final Object numberObject = method.invoke(jcaPool, EMPTY_OBJECT_ARRAY);
	    		if(null != numberObject) {
		    		if(numberObject instanceof Integer) {
		    			final Integer numberInteger = (Integer)numberObject;
		    			final int numberInt = numberInteger.intValue();
		        		final IIntegerFluctuatingCounterDataAccumulator counter = 
		        					agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
		        		// Writes are skipped while the accumulator is shut off.
		        		if(!counter.IDataAccumulator_isShutOff()) {
		        			counter.IIntegerCounterDataAccumulator_setValue(numberInt);
		        		}
		    		}
	    		} else {
					WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric, Got null for metric ")
							.append(metricName).toString());
	    		}
	    	}catch(Throwable t) {
	    		WMUtils.getLogger().warn(new StringBuilder().append("JcaPoolMonitor: Failed to get the value for metric ")
	    				.append(metricName).toString(), t);
	    	}
    	}else {
			WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric: the method object for metric ")
					.append(metricName).append(" is null!").toString());
    	}
	}
	
	
	/**
	 * This records the value through a repository registered in the global gatherer under the
	 * metric. putIntoGlobalGathererIfAbsent returns any repository already present, so every call
	 * after the first updates that one and the new one is discarded. Both start and end times are
	 * passed as 0.
	 */
	private void getJCAPoolAvailMetric(final Object threadPool, final Method method, final String metricName) {
		if(null != method) {
	    	try {
	    		final Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
	    		if(null != numberObject) {
		    		if(numberObject instanceof Integer) {
		    			final Integer numberInteger = (Integer)numberObject;
		    			final int numberInt = numberInteger.intValue();
		    			
		    	          final AgentMetric availMetric = agent.IAgent_getDataAccumulatorFactory()
		    	                  .safeGetMetricOfType(metricName, 257,
		    	                      "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		    		
		    	          final CountMetricGathererWrapper wrapper = 
		    	                  com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper.getFactory(true);
		    		
		    	          final IRepository newSize = new SharedDataStructure3(wrapper);
		    	
		    	          final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
		    	                  availMetric, newSize);
		    	          // Reusing the existing repository keeps one repository per metric even
		    	          // when several calls register at once.
		    	          if (prevSize != null) {
		    	               fAvailRep.set(prevSize);
		    	          } else {
		    	               fAvailRep.set(newSize);
		    	          }
		    	
	    	        	   final long startTime = 0;
		    	           final long endTime = 0;
		    	           fAvailRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
		    	        }
	    		} else {
					WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric, Got null for metric ")
							.append(metricName).toString());
	    		}
	    	}catch(Throwable t) {
	    		WMUtils.getLogger().warn(new StringBuilder().append("JcaPoolMonitor: Failed to get the value for metric ")
	    				.append(metricName).toString(), t);
	    	}
    	}else {
			WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric: the method object for metric ")
					.append(metricName).append(" is null!").toString());
    	}
	}
	
	/**
	 * Same flow as getJCAPoolAvailMetric, with fSizeRep as the holder.
	 */
	private void getJCAPoolSizeMetric(final Object threadPool, final Method method, final String metricName) {
		if(null != method) {
	    	try {
	    		final Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
	    		if(null != numberObject) {
		    		if(numberObject instanceof Integer) {
		    			final Integer numberInteger = (Integer)numberObject;
		    			final int numberInt = numberInteger.intValue();
		    			
		    	          final AgentMetric sizeMetric = agent.IAgent_getDataAccumulatorFactory()
		    	                  .safeGetMetricOfType(metricName, 257,
		    	                      "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		    		
		    	          final CountMetricGathererWrapper wrapper = 
		    	                  com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper.getFactory(true);
		    		
		    	          final IRepository newSize = new SharedDataStructure3(wrapper);
		    	
		    	          final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
		    	                  sizeMetric, newSize);
		    	          if (prevSize != null) {
		    	               fSizeRep.set(prevSize);
		    	          } else {
		    	               fSizeRep.set(newSize);
		    	          }
		    	
	    	        	   final long startTime = 0;
		    	           final long endTime = 0;
		    	           fSizeRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
		    	        }
	    		} else {
					WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric, Got null for metric ")
							.append(metricName).toString());
	    		}
	    	}catch(Throwable t) {
	    		WMUtils.getLogger().warn(new StringBuilder().append("JcaPoolMonitor: Failed to get the value for metric ")
	    				.append(metricName).toString(), t);
	    	}
    	}else {
			WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric: the method object for metric ")
					.append(metricName).append(" is null!").toString());
    	}
	}
	
	/**
	 * Same flow as getJCAPoolAvailMetric, with fMaxRep as the holder.
	 */
	private void getJCAPoolMaxMetric(final Object threadPool, final Method method, final String metricName) {
		if(null != method) {
	    	try {
	    		final Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
	    		if(null != numberObject) {
		    		if(numberObject instanceof Integer) {
		    			final Integer numberInteger = (Integer)numberObject;
		    			final int numberInt = numberInteger.intValue();
		    			
		    	          final AgentMetric maxMetric = agent.IAgent_getDataAccumulatorFactory()
		    	                  .safeGetMetricOfType(metricName, 257,
		    	                      "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		    		
		    	          final CountMetricGathererWrapper wrapper = 
		    	                  com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper.getFactory(true);
		    		
		    	          final IRepository newSize = new SharedDataStructure3(wrapper);
		    	
		    	          final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
		    	                  maxMetric, newSize);
		    	          if (prevSize != null) {
		    	               fMaxRep.set(prevSize);
		    	          } else {
		    	               fMaxRep.set(newSize);
		    	          }
		    	
	    	        	   final long startTime = 0;
		    	           final long endTime = 0;
		    	           fMaxRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
		    	        }
	    		} else {
					WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric, Got null for metric ")
							.append(metricName).toString());
	    		}
	    	}catch(Throwable t) {
	    		WMUtils.getLogger().warn(new StringBuilder().append("JcaPoolMonitor: Failed to get the value for metric ")
	    				.append(metricName).toString(), t);
	    	}
    	}else {
			WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric: the method object for metric ")
					.append(metricName).append(" is null!").toString());
    	}
	}
	
	/**
	 * Same flow as getJCAPoolAvailMetric, with fMinRep as the holder.
	 */
	private void getJCAPoolMinMetric(final Object threadPool, final Method method, final String metricName) {
		if(null != method) {
	    	try {
	    		final Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
	    		if(null != numberObject) {
		    		if(numberObject instanceof Integer) {
		    			final Integer numberInteger = (Integer)numberObject;
		    			final int numberInt = numberInteger.intValue();
		    			
		    	          final AgentMetric minMetric = agent.IAgent_getDataAccumulatorFactory()
		    	                  .safeGetMetricOfType(metricName, 257,
		    	                      "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		    		
		    	          final CountMetricGathererWrapper wrapper = 
		    	                  com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper.getFactory(true);
		    		
		    	          final IRepository newSize = new SharedDataStructure3(wrapper);
		    	
		    	          final IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
		    	                  minMetric, newSize);
		    	          if (prevSize != null) {
		    	               fMinRep.set(prevSize);
		    	          } else {
		    	               fMinRep.set(newSize);
		    	          }
		    	
	    	        	   final long startTime = 0;
		    	           final long endTime = 0;
		    	           fMinRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);
		    	        }
	    		} else {
					WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric, Got null for metric ")
							.append(metricName).toString());
	    		}
	    	}catch(Throwable t) {
	    		WMUtils.getLogger().warn(new StringBuilder().append("JcaPoolMonitor: Failed to get the value for metric ")
	    				.append(metricName).toString(), t);
	    	}
    	}else {
			WMUtils.getLogger().debug(new StringBuilder().append("In getJCAPoolMetric: the method object for metric ")
					.append(metricName).append(" is null!").toString());
    	}
	}
	
	/* queues the metric collection on the agent's shared async queue on each heartbeat */
	public void ITimestampedRunnable_execute(long heartBeatTime) {
		// The heartbeat only queues the work, and the reflective reads run later on the shared
		// async queue. agent is null when AgentShim.getAgent failed, and then nothing is
		// collected.
		if(null != agent) {
			agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {
				public void IExecutableItem_execute() {
					getJCAPoolMetrics();
				}
			});
		}
	}
}
