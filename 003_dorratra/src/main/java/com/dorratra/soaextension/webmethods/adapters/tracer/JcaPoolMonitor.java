package com.dorratra.soaextension.webmethods.adapters.tracer;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.soaextension.webmethods.pools.PoolContainer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.task.ASimpleExecutableItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Monitoring for JCA Connection pools.
 */
public class JcaPoolMonitor implements ITimestampedRunnable
{
    /** Turn debugging on/off at compile time */
    private static final boolean debugEnabled = false;

    /**
     * package level method to add a JCA connection pool to the list of monitored pools
     * 
     * @param jcaConnectionPool The WebMethods JCA Connection Pool object
     */
    static void noticeJCAPool(final Object jcaConnectionPool)
    {
        final JcaPoolMonitor instance = getInstance(jcaConnectionPool);
        if (instance != null)
        {
            instance.monitorPool(jcaConnectionPool);
        }
    }

    /**
     * package level method to remove a JCA pool from the list of monitored pools.
     * 
     * @param jcaConnectionPool the WebMethods JCA connection pool object
     */
    static void removeJCAPool(final Object jcaConnectionPool)
    {
        final JcaPoolMonitor instance = getInstance(jcaConnectionPool);
        if (instance != null)
        {
            instance.stopMonitoringPool(jcaConnectionPool);
        }
    }

    /**
     * private method to get the instance of the JcaPoolMonitor
     * 
     * @param instance the WebMethods JCA Connection Pool object
     * 
     * @return JcaPoolMonitor
     */
    private static JcaPoolMonitor getInstance(final Object instance)
    {
        JcaPoolMonitor returnedObject = null;

        if (instance != null)
        {
            final String className = instance.getClass().getName();
            if ((className != null) && "com.wm.app.b2b.server.jca.WmConnectionPool".equals(className))
            {
                synchronized (instanceLock)
                {
                    if (JcaPoolMonitor.instance == null)
                    {
                        JcaPoolMonitor.instance = new JcaPoolMonitor(instance.getClass().getClassLoader());
                    }
                }

                returnedObject = JcaPoolMonitor.instance;
            }
        }

        return returnedObject;
    }

    // The instance of the monitor
    private static JcaPoolMonitor instance = null;

    // The lock used to protect the instance of the monitor
    private static final char[] instanceLock = new char[0];

    // Empty object array
    private final static Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    // Empty class array
    private final static Class[] EMPTY_CLASS_ARRAY = new Class[0];

    // The beginning of the metric names
    private static final String BEGIN_METRIC_NAME = "WebMethods|Adapter Connection Pools|";

    // The metric names
    private static final String AVAILABLE_JCA_CONNECTION_METRIC_NAME = ":Available Connections";
    private static final String SIZE_JCA_CONNECTION_POOL_METRIC_NAME = ":Current Size";
    private static final String MAX_SIZE_JCA_CONNECTION_POOL_METRIC_NAME = ":Max Size";
    private static final String MIN_SIZE_JCA_CONNECTION_POOL_METRIC_NAME = ":Min Size";

    // The container of the pool
    private final PoolContainer poolContainer = new PoolContainer();

    // The agent to add things to Heartbeat
    private IAgent agent = null;

    // The feedback module
    private final Module module;

    // Used by reflection to get the available connections of the pool and the
    // current size of the pool as well as the name of the pool
    private Method wmConnectionPool_getAvailConnections = null;
    private Method wmConnectionPool_totalConnections = null;
    private Method wmConnectionPool_getMaxConnections = null;
    private Method wmConnectionPool_getMinConnections = null;
    private Field wmConnectionPool__pooleable = null;
    private Field wmConnectionPool__mcf = null;
    private Method wmManagedConnectionFactory_getNodeName = null;
    private Class wmManagedConnectionFactoryClass = null;

    /**
     * Constructor for JcaPoolMonitor
     * 
     * @param classLoader The CLassloader of the instrumented class
     */
    private JcaPoolMonitor(final ClassLoader classLoader)
    {
        this.module = WMUtils.getModule();
        try
        {
            agent = AgentShim.getAgent();

            // Gets the available connections of the pool
            wmConnectionPool_getAvailConnections = getMethod("com.wm.app.b2b.server.jca.WmConnectionPool", "getAvailConnections", classLoader);

            // Gets the current size of the pool
            wmConnectionPool_totalConnections = getMethod("com.wm.app.b2b.server.jca.WmConnectionPool", "getTotalConnections", classLoader);
            wmConnectionPool_getMaxConnections = getMethod("com.wm.app.b2b.server.jca.WmConnectionPool", "getMaxConnections", classLoader);
            wmConnectionPool_getMinConnections = getMethod("com.wm.app.b2b.server.jca.WmConnectionPool", "getMinConnections", classLoader);

            // Get whether the pool is poolable or not
            wmConnectionPool__pooleable = getField("com.wm.app.b2b.server.jca.WmConnectionPool", "_pooleable", classLoader);

            // Gets the managed connection factory of the pool, which provides the pool's name
            wmConnectionPool__mcf = getField("com.wm.app.b2b.server.jca.WmConnectionPool", "_mcf", classLoader);

            // Adds this monitor to Heartbeat so that it can gather metrics at regular intervals
            agent.IAgent_getCommonHeartbeat().addBehavior(this, "WebMethods JCA Connection Pool Monitor", true, 7500L, true);
            WMUtils.getLogger().info("WebMethods JCA Connection Pools monitor started");
        }
        catch (final Throwable t)
        {
            WMUtils.getLogger().error("Failed to start the WebMethods JCA Connection Pools monitor", t);
        }
    }

    /**
     * Adds the pool to the list of monitored pools
     * 
     * @param jcaConnectionPool WebMethods JCA Connection Pool object
     */
    private void monitorPool(final Object jcaConnectionPool)
    {
        if (jcaConnectionPool != null)
        {
            final String className = jcaConnectionPool.getClass().getName();
            if ((className != null) && "com.wm.app.b2b.server.jca.WmConnectionPool".equals(className))
            {
                if (isPoolable(jcaConnectionPool))
                {
                    poolContainer.add(jcaConnectionPool);
                }
            }
        }
    }

    /**
     * Removes the pool from the list of monitored pools
     * 
     * @param jcaConnectionPool WebMethods JCA Connection Pool object
     */
    private void stopMonitoringPool(final Object jcaConnectionPool)
    {
        if (jcaConnectionPool != null)
        {
            poolContainer.remove(jcaConnectionPool);
        }
    }

    /**
     * Get a particular method specified by string
     * 
     * @param clazz The name of the class
     * @param mName The name of the method
     * @param classLoader Classloader of the instrumented class
     * 
     * @return Method
     * 
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     */
    private Method getMethod(final String clazz, final String mName, final ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException
    {
        Method method = null;
        Class instanceClass;
        instanceClass = Class.forName(clazz, false, classLoader);
        method = instanceClass.getDeclaredMethod(mName, EMPTY_CLASS_ARRAY);
        return method;
    }

    /**
     * Get a particular method specifed by string
     * 
     * @param instanceClass Class declaring the method
     * @param mName Name of the method
     * 
     * @return Method
     * 
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     */
    private Method getMethod(final Class instanceClass, final String mName) throws ClassNotFoundException, NoSuchMethodException
    {
        Method method = null;
        method = instanceClass.getDeclaredMethod(mName, EMPTY_CLASS_ARRAY);
        return method;
    }

    /**
     * Get a particular field specified by string
     * 
     * @param clazz The name of the class
     * @param fName The name of the field
     * @param classLoader Classloader of the instrumented class
     * 
     * @return Field
     * 
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     * @throws SecurityException
     */
    private Field getField(final String clazz, final String fName, final ClassLoader classLoader) throws ClassNotFoundException, SecurityException,
            NoSuchFieldException
    {
        Field field = null;
        Class instanceClass;
        instanceClass = Class.forName(clazz, false, classLoader);
        field = instanceClass.getDeclaredField(fName);
        field.setAccessible(true);
        return field;
    }

    /**
     * Checks to see if a pool is poolable
     * 
     * @param jcaConnectionPool For the pool in question, use reflection to see if it is Poolable or not
     * 
     * @return boolean
     */
    private boolean isPoolable(final Object jcaConnectionPool)
    {
        boolean result = false;
        final String className = jcaConnectionPool.getClass().getName();
        if ((className != null) && "com.wm.app.b2b.server.jca.WmConnectionPool".equals(className))
        {
            try
            {
                result = (wmConnectionPool__pooleable != null) && wmConnectionPool__pooleable.getBoolean(jcaConnectionPool);

            }
            catch (final IllegalArgumentException e)
            {
                // do nothing - false will be returned
            }
            catch (final IllegalAccessException e)
            {
                // do nothing - false will be returned
            }

        }
        return result;
    }

    /**
     * Get the JCA pool metrics from the monitored pools
     */
    private void getJCAPoolMetrics()
    {
        // Get all of the pools and put them in an array
        final Object[] array = poolContainer.get();

        for (int i = 0; i < array.length; i++)
        {
            final Object jcaPool = array[i];
            if (jcaPool != null)
            {
                // Get the name of the jca connection pool
                final String jcaPoolName = getJCAPoolName(jcaPool);

                if (jcaPoolName != null)
                {
                    // get the number of available connections
                    getJCAPoolMetric(jcaPool, wmConnectionPool_getAvailConnections, BEGIN_METRIC_NAME + jcaPoolName
                            + AVAILABLE_JCA_CONNECTION_METRIC_NAME);

                    // get the current size of the pool
                    getJCAPoolMetric(jcaPool, wmConnectionPool_totalConnections, BEGIN_METRIC_NAME + jcaPoolName
                            + SIZE_JCA_CONNECTION_POOL_METRIC_NAME);

                    // get the max size of the pool
                    getJCAPoolMetric(jcaPool, wmConnectionPool_getMaxConnections, BEGIN_METRIC_NAME + jcaPoolName
                            + MAX_SIZE_JCA_CONNECTION_POOL_METRIC_NAME);

                    // get the min size of the pool
                    getJCAPoolMetric(jcaPool, wmConnectionPool_getMinConnections, BEGIN_METRIC_NAME + jcaPoolName
                            + MIN_SIZE_JCA_CONNECTION_POOL_METRIC_NAME);
                }
            }
        }
    }

    /**
     * Gets the name of the pool
     * 
     * @param jcaPool Use reflection to get the name of the pool
     * 
     * @return String
     */
    private String getJCAPoolName(final Object jcaPool)
    {
        String poolName = null;
        if (wmConnectionPool__mcf != null)
        {
            try
            {
                // Get the managed connection factory of the pool
                final Object managedConnectionFactory = wmConnectionPool__mcf.get(jcaPool);

                if (wmManagedConnectionFactoryClass == null)
                {
                    wmManagedConnectionFactoryClass = Class.forName("com.wm.adk.connection.WmManagedConnectionFactory", false, managedConnectionFactory
                            .getClass().getClassLoader());

                    if (wmManagedConnectionFactoryClass != null)
                    {
                        wmManagedConnectionFactory_getNodeName = getMethod(wmManagedConnectionFactoryClass, "getNodeName");
                    }
                }

                if ((wmManagedConnectionFactoryClass != null) && (wmManagedConnectionFactory_getNodeName != null))
                {
                    if (managedConnectionFactory != null)
                    {
                        if (wmManagedConnectionFactoryClass != null)
                        {
                            if (wmManagedConnectionFactoryClass.isAssignableFrom(managedConnectionFactory.getClass()))
                            {
                                // get the name of the pool
                                final Object nodeNameObject = wmManagedConnectionFactory_getNodeName.invoke(managedConnectionFactory, EMPTY_OBJECT_ARRAY);

                                if ((nodeNameObject != null) && (nodeNameObject instanceof String))
                                {
                                    poolName = (String) nodeNameObject;

                                    poolName = poolName.trim();

                                    poolName = WMUtils.formatToBeResourceSafe(poolName);
                                }
                                else
                                // assign a default name
                                {
                                    poolName = "UnknownConnection";
                                    WMUtils.getLogger().debug("In getJCAPoolName, assigned a default value to poolName: " + poolName);
                                }
                            }
                        }
                    }
                }
            }
            catch (final Throwable t)
            {
                WMUtils.getLogger().warn("Failed to get the name of the pool", t);
            }

            if ((poolName != null) && (poolName.length() < 1))
            {
                poolName = null;
                WMUtils.getLogger().debug("In getJCAPoolName, poolName was empty, changing it to \"Unknown\"");
            }
        }
        else
        {
            WMUtils.getLogger().debug("In getJCAPoolName: objectPool_getPoolName is null!");
        }
        return poolName;
    }

    /**
     * Reads a metric value from the pool by reflection and reports it
     * 
     * @param jcaPool the WebMethods JCA Connection Pool object
     * @param theMethod The method to be invoked
     * @param metricName The metric name to add to
     */
    private void getJCAPoolMetric(final Object jcaPool, final Method theMethod, final String metricName)
    {
        if (theMethod != null)
        {
            try
            {
                // Invoke the getter for the metric value
                final Object numberObject = theMethod.invoke(jcaPool, EMPTY_OBJECT_ARRAY);
                int numberInt = 0;

                if (numberObject != null)
                {
                    if (numberObject instanceof Integer)
                    {
                        final Integer numberInteger = (Integer) numberObject;
                        numberInt = numberInteger.intValue();
                        final IIntegerFluctuatingCounterDataAccumulator counter = agent.IAgent_getDataAccumulatorFactory()
                                .safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
                        if (!counter.IDataAccumulator_isShutOff())
                        {
                            counter.IIntegerCounterDataAccumulator_setValue(numberInt);
                        }
                    }
                }
                else
                {
                    WMUtils.getLogger().debug("In getJCAPoolMetric, Got null for metric " + metricName);
                }
            }
            catch (Throwable t)
            {
                WMUtils.getLogger().warn("In getJCAPoolMetric: Failed to get the value for metric " + metricName, t);
            }

        }
        else
        {
            WMUtils.getLogger().debug("In getJCAPoolMetric: the method object for metric " + metricName + " is null!");
        }
    }

    /**
     * @see com.dorratra.util.heartbeat.ITimestampedRunnable#ITimestampedRunnable_execute(long)
     */
    public void ITimestampedRunnable_execute(final long time)
    {
        if (agent != null)
        {
            // Add the metric gathering to a non-blocking asynchronous queue.
            agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem()
                {
                    /**
                     * @see com.dorratra.util.task.ASimpleExecutableItem#IExecutableItem_execute()
                     * 
                     */
                    public void IExecutableItem_execute()
                    {
                        getJCAPoolMetrics();
                    }
                });
        }
    }
}
