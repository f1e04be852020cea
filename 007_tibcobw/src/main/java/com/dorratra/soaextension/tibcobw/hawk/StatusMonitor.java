/*
 * Polls every registered Hawk status method object on each heartbeat and turns the parameter list
 * it returns into agent metrics. Objects are added with registerMethodObject and removed with
 * deRegisterMethodObject, both under the list's lock. ITimestampedRunnable_execute copies the
 * list, then calls getStatusMetrics for each object. getStatusMetrics invokes onInvoke
 * reflectively and passes each returned name and value to reportMetric. reportMetric writes New
 * Errors, Total Errors and Uptime as long counters and every other name as a string, under
 * "Tibco|Hawk Metrics|Status|<processName>:<name>".
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class StatusMonitor
implements ITimestampedRunnable
{
   private final IAgent iAgent;
   /**
    * Shared monitor returned by getInstance; the constructor also assigns itself here, so any
    * directly constructed monitor becomes the one getInstance returns.
    */
   private static StatusMonitor instance = null;

   /**
    * Taken from the agent once at construction; reportMetric gets every counter and string
    * accumulator from it.
    */
   private DataAccumulatorFactory dataAccumulatorFactory;

   // maintain a list of method objects
   private ArrayList<Object> methodObjectList = new ArrayList<Object>();

   /**
    * First path segment of each metric; getStatusMetrics appends "|" and the process name, e.g.
    * "Status|P1".
    */
   private static final String comp = "Status";
   /**
    * These three names are the only ones reported as numeric counters; reportMetric compares the
    * parameter name against them exactly.
    */
   private static final String kNewErrors  = "New Errors";
   private static final String kTotalErrors  = "Total Errors";
   private static final String kUptime  = "Uptime";

   public StatusMonitor(IAgent agent)
   {
      this.instance = this;
      iAgent = agent;
      this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
   }

   /**
    * Synchronized so concurrent first calls through here build a single monitor; once one exists,
    * the agent argument is ignored.
    */
   public static synchronized StatusMonitor getInstance(IAgent agent)
   {
      if(instance == null)
      {
         instance = new StatusMonitor(agent);
      }
      return instance;
   }

   public void init()
   {
      // nothing to initialize right now....
   }

   public void ITimestampedRunnable_execute(long timestamp)
   {
      try
      {
         Iterator<Object> itr;
         synchronized (methodObjectList)
         {
            // Copying under the lock lets registration and deregistration run during a pass
            // without a ConcurrentModificationException, and keeps the lock free during the slow
            // reflective calls.
            itr = new ArrayList<Object>(methodObjectList).iterator();
         }
         while (itr.hasNext())
         {
            Object obj = itr.next();
            // getStatusMetrics catches its own Throwable, so one failing object does not stop the
            // rest of the pass.
            getStatusMetrics(obj);
         }
      }
      catch (Throwable bomb)
      {
         TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_STATUS", bomb);
      }
   }

   // Retrieve STATUS from amiResult.
   private void getStatusMetrics(Object methodObj)
   {
      String processName = null;
      try
      {
         TibcoBWUtils.getLogger().debug("StatusMonitor.getStatusMetrics()");

         // AmiParameterList is resolved through the system class loader
         Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());

         // new Object[1] passes a single null argument to onInvoke.
         Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[]{amiParameterList}, new Object[1]);

         if(result != null)
         {
            Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug("StatusMonitor Size: " + size);
            for(int i = 0; i < size.intValue(); i++)
            {
               Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{new Integer(i)});
               if(param != null)
               {
                  String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
                  Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");

                  // first value is the processName.
                  if(i == 0 && value != null)
                  {
                     processName = value.toString();
                  }

                  if(value != null)
                  {
                     TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                     reportMetric(comp + "|" + processName, name, value.toString());
                  }
                  else
                  {
                     TibcoBWUtils.getLogger().debug(name + ": NULL");
                     // A null value is sent as an empty string, which reportMetric turns into 0
                     // for the three counter names.
                     reportMetric(comp + "|" + processName, name, "");
                  }
               }
            }
         }
      }
      catch (Throwable bomb)
      {
         TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_STATUS", bomb);
      }
   }


   private void reportMetric(String component, String name, String value)
   {
      try
      {
         // Example: name "Uptime", value "3600", process "P1" sets the counter "Tibco|Hawk
         // Metrics|Status|P1:Uptime" to 3600; a non-numeric value makes new Long throw
         // NumberFormatException, which the catch below hands to handleError.
         if(name.equals(kNewErrors) || name.equals(kTotalErrors) || name.equals(kUptime))
         {
            if("".equals(value))
            {
               value = "0";
            }

            dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(
                    "Tibco|Hawk Metrics|" + component  + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
         }
         else
         {
            dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component  + ":" + name)
                    .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
         }

      }
      catch (Throwable bomb)
      {
         TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_STATUS", bomb);
      }
   }

   /**
    * An object already in the list is not added again, so each is polled once per pass.
    */
   public void registerMethodObject(Object methodObj)
   {
      // contains compares by equals, so the same object is never listed twice.
      synchronized (methodObjectList)
      {
         if (!methodObjectList.contains(methodObj))
            methodObjectList.add(methodObj);
      }
   }

   public void deRegisterMethodObject(Object methodObj)
   {
      synchronized (methodObjectList)
      {
         // Removes the first equal entry; an object that is not in the list leaves it unchanged.
         methodObjectList.remove(methodObj);
      }
   }
}
