/*
 * Collects memory usage figures from registered Hawk method objects on each heartbeat tick and
 * publishes each figure as a long counter. registerMethodObject and deRegisterMethodObject
 * maintain a shared list. ITimestampedRunnable_execute copies that list and hands each object to
 * getMemoryUsageMetrics. That method calls onInvoke reflectively, walks the returned parameter
 * list by index and passes each name/value pair to reportMetric. Each failure goes to
 * TibcoBWUtils.handleError under one error key, so one bad object or value does not stop the rest
 * of the tick.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class MemoryUsageMonitor implements ITimestampedRunnable {
	private final IAgent iAgent;
	/**
	 * Lazily created by getInstance and shared by every caller.
	 */
	private static MemoryUsageMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory = null;
	/**
	 * Method objects polled on each tick; every access synchronizes on the list itself.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	private static final String COMP = "MemoryUsage";
	private static final String ERROR_IN_HAWKMONITOR_MEMORYUSAGE =
		"ERROR_IN_HAWKMONITOR_MEMORYUSAGE";

	private MemoryUsageMonitor(IAgent iAgent) {
		this.iAgent = iAgent;
		this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
	}

	/**
	 * The agent argument is used only on the first call; later calls get the existing instance
	 * whatever agent they pass.
	 */
	public static synchronized MemoryUsageMonitor getInstance(IAgent iAgent) {
		if (instance == null ) {
			instance = new MemoryUsageMonitor(iAgent);
		}
		return instance;
	}	
	
	public void init() {
		try {
			if ( TibcoBWUtils.getLogger().isDebugEnabled() ) {
				TibcoBWUtils.getLogger().debug("init method");				
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, bomb);
				
		}
		
	}

	public void ITimestampedRunnable_execute(long pTimestamp) {
		try {
			Iterator<Object> itr;
			synchronized (methodObjectList) {
				// Copying under the lock keeps the slow reflective calls outside it, so concurrent
				// register or deregister calls neither wait on them nor cause a
				// ConcurrentModificationException here.
				itr = new ArrayList<Object>(methodObjectList).iterator();
			}
			while (itr.hasNext()) {
				Object obj = itr.next();
				getMemoryUsageMetrics(obj);
			}			
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, bomb);
		}
	}
	private void getMemoryUsageMetrics(Object methodObj) {
		try {
			TibcoBWUtils.getLogger().debug("MemoryUsageMonitor.getMemoryUsageMetrics()");
			Class ami_parameter_list = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());

			// new Object[1] passes a single null argument to onInvoke.
			Object objA = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {ami_parameter_list}, new Object[1]);
			
			
			if (objA != null) {
				Integer result = (Integer)TibcoBWUtils.invokeMethodOnObject(objA, "size");
				TibcoBWUtils.getLogger().debug("MemoryUsage Size: " + result);
				for (int i=0; i < result; i++) {
					Object obj = TibcoBWUtils.invokeMethodOnObject(objA, "getParameter", new Class[] {int.class}, new Object[] {i});
					
					if (obj != null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(obj, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(obj, "getValue");
						
						if (value != null) {
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
							reportMetric(COMP, name, value.toString());
						} else {
							TibcoBWUtils.getLogger().debug(name + ": " + "NULL");
							// A missing value is published as zero so the counter still gets a
							// reading.
							reportMetric(COMP, name, "0");			
						}	
						
					}
				}
			}
		}
		catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, bomb);

			 
		}
	}
	
	private void reportMetric(String metricString, String name, String entry) {
		try {
			// The path is "Tibco|Hawk Metrics|MemoryUsage:" plus the parameter name. new Long
			// throws NumberFormatException on text such as "1.5", which the catch below routes to
			// handleError, and that value is skipped.
			dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + metricString + ":" + name)
				.ILongCounterDataAccumulator_setValue(new Long(entry));			

		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, bomb);
				
		}
	}
	
	
	public void registerMethodObject(Object methodObj) {
		synchronized (methodObjectList) {
			// An object already present by equals is not added again, so it is polled at most once
			// per tick.
			if (!methodObjectList.contains(methodObj))
				methodObjectList.add(methodObj);
		}
	}

	public void deRegisterMethodObject(Object methodObj) {
		synchronized (methodObjectList) {
			methodObjectList.remove(methodObj);
		}
	}


}
