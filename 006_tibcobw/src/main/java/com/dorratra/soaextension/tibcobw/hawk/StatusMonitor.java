/*
 * Polls registered Hawk status method objects and records their parameters as metrics. Error
 * counts and uptime are kept as long counters, and every other parameter as a string. Method
 * objects arrive through registerMethodObject on the shared instance. Each
 * ITimestampedRunnable_execute pass calls onInvoke on a copy of the list and feeds every returned
 * parameter to reportMetric. The value of parameter 0 becomes the process name in every metric
 * path for that object.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusMonitor implements ITimestampedRunnable {
	
	/**
	 * Created lazily by getInstance; the agent passed on any later call is ignored.
	 */
	private static StatusMonitor instance = null;
	private final IAgent iAgent;
	private DataAccumulatorFactory dataAccumulatorFactory;
	/**
	 * Guarded by synchronizing on the list itself, both here and in ITimestampedRunnable_execute.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	/**
	 * Only index 0 updates this. If an object's first parameter is missing, its metrics fall under
	 * the previous object's name, or under null before any update.
	 */
	private String processName = null;
	private static final String COMP = "Status";
	private static final String K_NEW_ERRORS = "New Errors";
	private static final String K_TOTAL_ERRORS = "Total Errors";
	private static final String K_UPTIME = "Uptime";
	private static final String ERROR_IN_HAWKMONITOR_STATUS = "ERROR_IN_HAWKMONITOR_STATUS";
	
	public StatusMonitor (IAgent agent)
	{
	
		this.iAgent = agent;
		this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
	}
	
	public static synchronized StatusMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new StatusMonitor(agent);
		}
		return instance;
	}
	
	public void init() {
		try {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug("init method");
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, bomb);
		}
	}
	
	public void ITimestampedRunnable_execute(long timestamp) {
		try {
			Iterator<Object> itr;
			synchronized (methodObjectList) {
				// Iterating a copy lets objects register or deregister during a pass without
				// holding the lock across the reflective calls.
				itr = new ArrayList<Object>(methodObjectList).iterator();
			}
			while (itr.hasNext()) {
				Object obj = itr.next();
				// Exceptions are caught inside per object, so one failing object does not stop the
				// pass.
				getStatusMetrics(obj);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, bomb);
		}	
	}
	
	// Polling method to collect Status metrics
		private void getStatusMetrics(Object methodObj) {
			try {
				TibcoBWUtils.getLogger().debug("StatusMonitor.getStatusMetrics()");
				// Loaded without initialization only to name the parameter type of onInvoke; null
				// is the argument actually passed.
				Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
						ClassLoader.getSystemClassLoader());
				Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
						new Class[] { amiParameterList }, new Object[] { null });
				if (result != null) {
					Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
					TibcoBWUtils.getLogger().debug("StatusMonitor Size: " + size);
					// A null size fails on unboxing, and any exception from one parameter ends the
					// loop; the catch below reports both.
					for(int i =0;  i < size; i ++) {
						reportStatusParameter(i, result);
					}
				}
			} catch (Exception bomb) {
				TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, bomb);
			}
		}

		private void reportStatusParameter(int i , Object result)
				throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
			Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] { int.class },
					new Object[] { i });
			if (param != null) {
				String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
				Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
				if(i == 0) {
					// A null value here becomes the text null as process name, because
					// String.valueOf receives an Object.
					processName = String.valueOf(value) ;
				}
				if (value != null) {
					TibcoBWUtils.getLogger().debug(name + ": " + (value).toString());
					reportMetric(COMP + "|" + processName, name, (value).toString());
				} else {
					TibcoBWUtils.getLogger().debug(name + ": NULL");
					// reportMetric treats the empty string passed here as 0 for counter
					// metrics.
					reportMetric(COMP + "|" + processName, name, "");
				}
			}

		}
		
		private void reportMetric(String component, String name, String value) {
			
				try {
					// Only these three exact, case-sensitive names become counters. They use the
					// same path form as strings, for example Tibco|Hawk Metrics|Status|P:Uptime.
					if (name.equals(K_NEW_ERRORS) || name.equals(K_TOTAL_ERRORS) || name.equals(K_UPTIME)) {
						if ("".equals(value)) {
							value = "0";
						}
						// A value that is not a decimal long throws NumberFormatException, which
						// the catch reports without recording anything. For example, "120" sets
						// the counter to 120.
						dataAccumulatorFactory
								.safeGetLongFluctuatingCounterDataAccumulator(
								"Tibco|Hawk Metrics|" + component + ":" + name)
								.ILongCounterDataAccumulator_setValue(new Long(value));	
					} else {
						dataAccumulatorFactory
								.safeGetStringEveryEventDataAccumulator(
										"Tibco|Hawk Metrics|" + component + ":" + name)
								.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
					}
				} catch (Exception bomb) {
					TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, bomb);
				}
			}
		

		/**
		 * An object already in the list is not added again, so each is polled once per pass.
		 */
		public void registerMethodObject(Object methodObj) {
			synchronized (methodObjectList) {
				if (!methodObjectList.contains(methodObj))
					methodObjectList.add(methodObj);
			}
		}

		/**
		 * Removes by equals; an object never registered leaves the list unchanged.
		 */
		public void deRegisterMethodObject(Object methodObj) {
			synchronized (methodObjectList) {
				methodObjectList.remove(methodObj);
			}
		}
}
