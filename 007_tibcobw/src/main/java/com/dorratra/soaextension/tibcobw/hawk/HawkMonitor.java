/*
 * Polls up to five Hawk method objects and republishes their results as string metrics, with one
 * slot each for exec info, process definitions, memory usage, process starters and service infos.
 * registerMethodObject fills a slot by matching the class name. Each heartbeat tick of
 * ITimestampedRunnable_execute visits the filled slots in a fixed order. Each getter invokes
 * onInvoke reflectively, reads the returned parameter list by index, and hands every name and
 * value to reportMetric. The process-definition and process-starter getters group parameters under
 * a process name taken from fixed positions in the list.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public class HawkMonitor implements ITimestampedRunnable
{
  private final IAgent iAgent;

  // Hawk classes and methods
  private static final String C_AmiParameterList = "COM.TIBCO.hawk.ami.AmiParameterList";
  private static final String M_onInvoke = "onInvoke";

  /**
   * Slots filled by registerMethodObject; a null slot is skipped on each tick, and a later
   * registration for the same slot replaces the earlier object.
   */
  private Object execInfoMethodObject = null;
  private Object processDefsMethodObject = null;
  private Object memoryUsageMethodObject = null;
  private Object processStartersMethodObject = null;
  private Object serviceInfosMethodObject = null;

  /**
   * Shared singleton written by both the constructor and getInstance, so the most recently
   * constructed monitor is the one getInstance returns.
   */
  private static HawkMonitor instance = null;

  private DataAccumulatorFactory dataAccumulatorFactory;

  private int counter = 0;

  public HawkMonitor(IAgent agent)
  {
    instance = this;
    this.iAgent = agent;
    this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
  }

  /**
   * Synchronized so concurrent first calls build a single monitor; once an instance exists the
   * agent argument is ignored.
   */
  public static synchronized HawkMonitor getInstance(IAgent agent)
  {
    if (instance == null)
    {
      instance = new HawkMonitor(agent);
    }
    return instance;
  }

  public void init()
  {
  }

  public void ITimestampedRunnable_execute(long timestamp)
  {
    try
    {
      // The order of these checks fixes the reporting order within a tick. Each getter catches its
      // own Throwables, so a failure in one source does not skip the sources after it.
      if (this.execInfoMethodObject != null)
      {
        TibcoBWUtils.getLogger().info("getExecInfoMetrics");
        getExecInfoMetrics(this.execInfoMethodObject);
      }
      if (this.processDefsMethodObject != null)
      {
        TibcoBWUtils.getLogger().info("getProcessDefsMetrics");
        getProcessDefsMetrics(this.processDefsMethodObject);
      }

      if (this.memoryUsageMethodObject != null)
      {
        TibcoBWUtils.getLogger().info("getMemoryUsageMetrics");
        getMemoryUsageMetrics(this.memoryUsageMethodObject);
      }

      if (this.processStartersMethodObject != null)
      {
        TibcoBWUtils.getLogger().info("getProcessStartersMetrics");
        getProcessStartersMetrics(this.processStartersMethodObject);
      }

      if (this.serviceInfosMethodObject != null)
      {
        TibcoBWUtils.getLogger().info("getServiceInfosMetrics");
        getServiceInfosMetrics(this.serviceInfosMethodObject);
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  private void getServiceInfosMetrics(Object methodObj)
  {
    try
    {
      // The parameter-list class is loaded without initialization from the system class loader
      // only to select the onInvoke overload that takes one AmiParameterList, and a one-element
      // array holding null is passed. If the class is missing, the exception goes to handleError
      // and this source reports nothing for the tick.
      Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
          ClassLoader.getSystemClassLoader());
      Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
          new Class[] { amiParameterList }, new Object[1]);
      String comp = "ServiceInfos";
      if (result != null)
      {
        Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
        TibcoBWUtils.getLogger().debug("Size: " + size);
        this.counter = 4;
        for (int i = 0; i < size.intValue(); i++)
        {
          // Parameters are read by position from 0 to size-1; a null parameter is skipped without
          // reporting anything.
          Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
              new Class[] { Integer.TYPE }, new Object[] { new Integer(i) });
          if (param != null)
          {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            if (value != null)
            {
              TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
              reportMetric(comp, name, value.toString());
            }
            else
            {
              TibcoBWUtils.getLogger().debug(name + ": NULL");
              // A null value is still reported, with null handed on to formatToBeResourceSafe.
              reportMetric(comp, name, null);
            }
          }
        }
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  private void getProcessStartersMetrics(Object methodObj)
  {
    // Declared outside the loop so a name carries over to the following parameters until the next
    // name index. It stays null only until a name index with a non-null parameter is reached.
    String processName = null;
    try
    {
      Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
          ClassLoader.getSystemClassLoader());
      Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
          new Class[] { amiParameterList }, new Object[1]);
      String comp = "ProcessStarters";
      if (result != null)
      {
        Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
        TibcoBWUtils.getLogger().debug("Size: " + size);
        this.counter = 21;
        for (int i = 0; i < size.intValue(); i++)
        {
          Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
              new Class[] { Integer.TYPE }, new Object[] { new Integer(i) });
          if (param != null)
          {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            // Every index that is a multiple of 11 is taken as a process name. Later parameters
            // report under "ProcessStarters|<name>" until the next one, so index 12 uses the name
            // from index 11.
            if (i % 11 == 0) // process name
              processName = String.valueOf(value);
            TibcoBWUtils.getLogger().debug(name + ": " + value);
            // Example: a process name A at index 0 and a parameter N at index 3 give the metric
            // Tibco|Hawk Metrics|ProcessStarters|A:N. The name entry itself is also reported,
            // under its own parameter name.
            reportMetric(comp + "|" + processName, name, value != null ? value.toString() : null);
          }
        }
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  /**
   * Reports every parameter under the flat component MemoryUsage with no grouping, so entries that
   * share a parameter name feed the same accumulator.
   */
  private void getMemoryUsageMetrics(Object methodObj)
  {
    try
    {
      Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
          ClassLoader.getSystemClassLoader());
      Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
          new Class[] { amiParameterList }, new Object[1]);
      String comp = "MemoryUsage";
      if (result != null)
      {
        Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
        TibcoBWUtils.getLogger().debug("Size: " + size);
        this.counter = 4;
        for (int i = 0; i < size.intValue(); i++)
        {
          Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
              new Class[] { Integer.TYPE }, new Object[] { new Integer(i) });
          if (param != null)
          {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            TibcoBWUtils.getLogger().debug(name + ": " + value);
            reportMetric(comp, name, value != null ? value.toString() : null);
          }
        }
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  /**
   * Follows the same flow as getMemoryUsageMetrics under the component ExecInfo. Unlike
   * ExecInfoMonitor, it adds no job pool segment and reports every value as a string.
   */
  private void getExecInfoMetrics(Object methodObj)
  {
    try
    {
      Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
          ClassLoader.getSystemClassLoader());
      Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
          new Class[] { amiParameterList }, new Object[1]);
      String comp = "ExecInfo";
      if (result != null)
      {
        Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
        TibcoBWUtils.getLogger().debug("Size: " + size);
        this.counter = 4;
        for (int i = 0; i < size.intValue(); i++)
        {
          Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
              new Class[] { Integer.TYPE }, new Object[] { new Integer(i) });
          if (param != null)
          {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            TibcoBWUtils.getLogger().debug(name + ": " + value);
            reportMetric(comp, name, value != null ? value.toString() : null);
          }
        }
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  private void getProcessDefsMetrics(Object methodObj)
  {
    String processName = null;
    try
    {
      Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
          ClassLoader.getSystemClassLoader());
      Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
          new Class[] { amiParameterList }, new Object[1]);
      String comp = "ProcessDefs";
      if (result != null)
      {
        Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
        TibcoBWUtils.getLogger().debug("Size: " + size);
        this.counter = 21;
        for (int i = 0; i < size.intValue(); i++)
        {
          Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
              new Class[] { Integer.TYPE }, new Object[] { new Integer(i) });
          if (param != null)
          {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            // Every index that is a multiple of 21 starts a new process group. With 42 parameters,
            // indices 0 to 20 report under the first name and 21 to 41 under the second.
            if (i % 21 == 0) // process name
              processName = String.valueOf(value);
            TibcoBWUtils.getLogger().debug(name + ": " + value);
            // Example: with 42 parameters whose index 21 value is B, index 30 reports to
            // Tibco|Hawk Metrics|ProcessDefs|B:<name at index 30>.
            reportMetric(comp + "|" + processName, name, value != null ? value.toString() : null);
          }
        }
      }
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  /**
   * Every value, numeric or not, goes to a string accumulator that is created or reused for each
   * full metric name; for example, component MemoryUsage and name N give Tibco|Hawk
   * Metrics|MemoryUsage:N. Failures go to handleError, so the caller's loop carries on with the
   * next parameter.
   */
  private void reportMetric(String component, String name, String value)
  {
    try
    {
      this.dataAccumulatorFactory
          .safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name)
          .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
    }
    catch (Throwable bomb)
    {
      TibcoBWUtils.handleError(this.iAgent, "ERROR_IN_HAWKMONITOR", bomb);
    }
  }

  /**
   * Matches by substring in the order shown and fills only the first matching slot; a class name
   * that matches none of the five is ignored. Example: a name ending in GetServiceInfosHAWKMethod
   * sets serviceInfosMethodObject.
   */
  public void registerMethodObject(String className, Object methodObj)
  {
    if (className.contains("GetExecInfoMethod"))
    {
      this.execInfoMethodObject = methodObj;
    }
    else if (className.contains("GetProcessDefsMethod"))
    {
      this.processDefsMethodObject = methodObj;
    }
    else if (className.contains("GetMemoryUsageMethod"))
    {
      this.memoryUsageMethodObject = methodObj;
    }
    else if (className.contains("GetProcessStartersMethod"))
    {
      this.processStartersMethodObject = methodObj;
    }
    else if (className.contains("GetServiceInfosHAWKMethod"))
    {
      this.serviceInfosMethodObject = methodObj;
    }
  }

  public void deRegisterMethodObject(String className, Object methodObj)
  {
  }

}
