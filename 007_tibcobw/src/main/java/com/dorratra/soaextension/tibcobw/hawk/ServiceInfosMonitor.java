/*
 * Polls registered objects on each heartbeat tick, calling onInvoke with a null argument and
 * splitting the returned parameter list into records of 9, each keyed by its first parameter's
 * value. Every parameter, the key included, is added as a string to "Tibco|Hawk
 * Metrics|ServicesInfo|<key>:<name>". Polling holds the list's lock for the whole pass, so
 * register and deregister calls wait until a pass finishes.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class ServiceInfosMonitor implements ITimestampedRunnable {

	private final IAgent iAgent;
	private static ServiceInfosMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory;
    
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
    
	private static final String comp = "ServicesInfo";
	
	/**
	 * Compared case-insensitively against parameter names; a match with a non-null value is
	 * reported as BindingName.
	 */
	private static final String comp2 = "bindingName";
	
	public ServiceInfosMonitor(IAgent agent) {
		instance = this;
		iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	public static synchronized ServiceInfosMonitor getInstance(IAgent agent) {
    	if(instance == null) {
    		instance = new ServiceInfosMonitor(agent);
    	}
    	return instance;
    }
    
    public void init() {
	}

	@Override
	public void ITimestampedRunnable_execute(long arg0) {
		try {
			// The lock is held across every reflective call in the pass, which also keeps the
			// iterator from seeing concurrent changes to the list.
			synchronized (methodObjectList) {
				Iterator<Object> itr = methodObjectList.iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					getServiceInfosMetrics(obj);
				}
			}
		} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_SERVICEINFOS", bomb);}
	}

	private void getServiceInfosMetrics(Object methodObj) {
		String processName = null;
		// Indices 0, 9, 18 … set processName; for size 18 the keys come from indices 0 and 9, and
		// all 18 parameters are reported.
		int limit = 9;
		try {
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {null});
			if(result != null) {
				Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("ServiceInfos Size: " + size);
				for (int i=0; i<size; i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i)});
					if (param!=null) {
						String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						if (i%limit==0) {
							processName = String.valueOf(value);
						} 
						if (value != null) {
							// Only non-null values are renamed, so "bindingname" with a null value
							// keeps its original spelling in the metric path.
							if(name.equalsIgnoreCase(comp2)) {
								name="BindingName";
							}
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
							reportMetric(comp+"|"+processName, name, value.toString());
						} else {
							TibcoBWUtils.getLogger().debug(name + ": NULL");
							// A null value is recorded as an empty string after formatting.
							reportMetric(comp+"|"+processName, name, "");
						}
					}
				}
			}        	
		} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_SERVICEINFOS", bomb);}
	}

	private void reportMetric(String component, String name, String value) {
		try {
			dataAccumulatorFactory.
			safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
			IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_SERVICEINFOS", bomb);}
	}
	
	public void registerMethodObject(Object methodObj) {
    	synchronized (methodObjectList) {
    		// contains uses equals, so an object already registered is not added again and each
    		// one is polled once per pass.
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
