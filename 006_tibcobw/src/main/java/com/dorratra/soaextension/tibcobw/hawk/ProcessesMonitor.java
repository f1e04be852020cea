/*
 * Polls registered Hawk method objects for running process (job) data on each heartbeat tick and
 * publishes every field as a string under "Tibco|Hawk Metrics|Processes|<job>:<field>". execute
 * snapshots the list, and getProcessesMetrics calls onInvoke with the object's own getArguments
 * result, then walks the returned flat list. reportProcessParameter splits that list into 11-entry
 * records and uses the value at offset 1 of each record as the job name. Because jobName is a
 * field, entries must be read in index order, and the name carries over from one record or call to
 * the next.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessesMonitor implements ITimestampedRunnable {
	private final IAgent iAgent;
	private static ProcessesMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory = null;
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	/**
	 * Job of the record being read; set at offset 1 and reused for later entries until the next
	 * record, across method objects and ticks as well.
	 */
	private String jobName = null;
	private static final String COMP = "Processes";
	private static final String ERROR_IN_HAWKMONITOR_PROCESSES =
		"ERROR_IN_HAWKMONITOR_PROCESSES";

	public ProcessesMonitor(IAgent iAgent) {
		this.iAgent = iAgent;
		this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
	}

	/**
	 * The agent argument is used only when the instance is first created.
	 */
	public static synchronized ProcessesMonitor getInstance(IAgent iAgent) {
		if (instance == null ) {
			instance = new ProcessesMonitor(iAgent);
		}
		return instance;
	}	
	
	public void init() {
		try {
			if ( TibcoBWUtils.getLogger().isDebugEnabled() ) {
				TibcoBWUtils.getLogger().debug("init method");			
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, bomb);
			
		}
		
	}

	public void ITimestampedRunnable_execute(long pTimestamp) {
		try {
			Iterator<Object> itr;
			synchronized (methodObjectList) {
				// The copy lets registration run concurrently without breaking this iteration or
				// waiting on reflective calls.
				itr = new ArrayList<Object>(methodObjectList).iterator();
			}
			while (itr.hasNext()) {
				Object obj = itr.next();
				getProcessesMetrics(obj);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, bomb);
			
		}
	}

	
	private void getProcessesMetrics(Object methodObj) {
		try 
		{
			TibcoBWUtils.getLogger().debug("ProcessesMonitor.getProcessesMetrics()");
			Class ami_parameter_list = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
			// The object's own argument list is handed back to its onInvoke, rather than a null
			// argument.
			Object argList = TibcoBWUtils.invokeMethodOnObject(methodObj, "getArguments");
			
			Object objA = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {ami_parameter_list}, new Object[]{argList});

			
			if (objA != null) {
				Integer result = (Integer)TibcoBWUtils.invokeMethodOnObject(objA, "size");
				TibcoBWUtils.getLogger().debug("Processes Size: " + result);
				// A reflective exception from reportProcessParameter ends this loop in the catch
				// below; later objects in the snapshot still run.
				for (int i=0; i < result; i++) {
				     reportProcessParameter(i, objA);
				}
			}
		}
		catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, bomb);
			
		}
	}

	private void reportProcessParameter(int i, Object objA) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Traced: i=0, 11 and 22 fall on offset 0 and are skipped, i=1, 12 and 23 set jobName, and
		// i=2..10 are published under the job named at i=1.
		int limit = 11;  // We are getting 11 outputs from hawk. but there is no api to see if that changed in future.
		Object obj = TibcoBWUtils.invokeMethodOnObject(objA, "getParameter", new Class[] {int.class}, new Object[] {i});
		
		if (obj != null) {
			String name = (String)TibcoBWUtils.invokeMethodOnObject(obj, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(obj, "getValue");
			if ((i%limit) == 1) {  // its a jobRecord grouped based on the job name. We are going to report it as the name of the job from the same..
				jobName = String.valueOf(value);
			}

			
			// Offset 0 of each record is never published.
			if ((i%limit) != 0) {
				if (value != null) {
					TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
					reportMetric(COMP+"|"+jobName, name, value.toString());
				} else {
					TibcoBWUtils.getLogger().debug(name + ": " + "NULL");
					// A null value is published as the string "0", since every metric here is a
					// string.
					reportMetric(COMP+"|"+jobName, name, "0");			
				}	
			} 
			
		}
	}
		
	private void reportMetric(String metricString, String name, String entry) {
		try {
			// Every field, numeric or not, is added as an every-event string after
			// formatToBeResourceSafe.
			dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + metricString + ":" + name)
				.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(entry));
		} catch (Exception bomb) {
			
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, bomb);
			
		}
		
	}
	
	public void registerMethodObject(Object methodObj) {
		synchronized (methodObjectList) {
			// Duplicates by equals are ignored, so each object is polled at most once per tick.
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
