/*
 * Polls registered Hawk method objects for service-info parameters and records each parameter as a
 * string metric. A tracer hands method objects to the shared instance through
 * registerMethodObject. Each ITimestampedRunnable_execute pass calls onInvoke on every registered
 * object by reflection, and turns each parameter in the returned list into a metric. The metric
 * path uses the last process name read. The object list is shared between registering threads and
 * the polling thread and is guarded by locking on the list itself.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class ServiceInfosMonitor implements ITimestampedRunnable {

	/**
	 * Created lazily by getInstance; the agent passed on any later call is ignored.
	 */
	private static ServiceInfosMonitor instance = null;
	private final IAgent iAgent;
	private DataAccumulatorFactory dataAccumulatorFactory;
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	/**
	 * Updated only from every ninth parameter and reused for the ones after it. Before the first
	 * update the path reads ServicesInfo|null, and if that parameter is missing the previous name
	 * carries over.
	 */
	private String processName = null;
	private static final String COMP = "ServicesInfo";
	private static final String COMP_2 = "bindingName";
	private static final String ERROR_IN_HAWKMONITOR_SERVICEINFOS = "ERROR_IN_HAWKMONITOR_SERVICEINFOS";

	public ServiceInfosMonitor(IAgent agent) {
		this.iAgent = agent;
		this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
	}

	public static synchronized ServiceInfosMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ServiceInfosMonitor(agent);
		}
		return instance;
	}

	public void init() {
		try {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug("init method");
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, bomb);
		}
	}
	public void ITimestampedRunnable_execute(long timestamp) {
		try {
			Iterator<Object> itr;
			synchronized (methodObjectList) {
				// Iterating a copy lets objects register or deregister while a pass runs, and
				// keeps the lock from being held across the slow reflective calls.
				itr = new ArrayList<Object>(methodObjectList).iterator();
			}
			while (itr.hasNext()) {
				Object obj = itr.next();
				// Failures are caught inside, per object, so one failing object does not stop the
				// rest of the pass.
				getServiceInfosMetrics(obj);
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, bomb);
		}
	}

	// Polling method to collect Service Infos metrics
	private void getServiceInfosMetrics(Object methodObj) {
		try {
			// Loaded without initialization only to name the parameter type of onInvoke; null is
			// the argument actually passed.
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
					new Class[] { amiParameterList }, new Object[] { null });
			if (result != null) {
				// An exception from any one parameter ends the loop for this object, and the catch
				// below reports it.
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("ServiceInfos Size: " + size);
				for(int i =0;  i < size; i ++) {
					reportServiceInfoParameter(i, result);
				}
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, bomb);
		}
	}

	private void reportServiceInfoParameter(int i , Object result)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		int limit = 9;
		Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] { int.class },
				new Object[] { i });
		if (param != null) {
			String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
			// Indices that are multiples of 9 (0, 9, 18 …) start a block; their value is the process
			// name in the metric path of the whole block.
			if(i % limit ==  0) {
				processName = String.valueOf(value) ;
			}
			if (value != null) {
				if (name.equalsIgnoreCase(COMP_2)) {
				name = "BindingName";
				}
				TibcoBWUtils.getLogger().debug(name + ": " + (value).toString());
				// Example: process name P and parameter bindingName with value X give the metric
				// Tibco|Hawk Metrics|ServicesInfo|P:BindingName holding X.
				reportMetric(COMP + "|" + processName, name, (value).toString());
			} else {
				TibcoBWUtils.getLogger().debug(name + ": NULL");
				// A null value is still recorded, as an empty string, so the metric exists for the
				// block.
				reportMetric(COMP + "|" + processName, name, "");
			}
		}

	}

	private void reportMetric(String component, String name, String value) {
		try {
			dataAccumulatorFactory
					.safeGetStringEveryEventDataAccumulator(
							"Tibco|Hawk Metrics|" + component + ":" + name)
					.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent,ERROR_IN_HAWKMONITOR_SERVICEINFOS, bomb);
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
