/*
 * Polls a list of registered objects on each heartbeat tick. For each one it calls onInvoke
 * reflectively with a null argument, and every name/value parameter in the returned list becomes a
 * long counter under "Tibco|Hawk Metrics|MemoryUsage:<name>". Objects enter and leave the list
 * through registerMethodObject and deRegisterMethodObject, while ITimestampedRunnable_execute
 * works on a snapshot of it. The Hawk AMI classes are resolved by name at run time, and every
 * failure is passed to TibcoBWUtils.handleError instead of being thrown.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class MemoryUsageMonitor implements ITimestampedRunnable
{
    private final IAgent iAgent;
    /**
     * Shared by getInstance, but the public constructor also overwrites it, so constructing an
     * object directly replaces the instance getInstance returns.
     */
    private static MemoryUsageMonitor instance = null;
    private DataAccumulatorFactory dataAccumulatorFactory;
    
    /**
     * Guarded by synchronizing on the list itself, and free of duplicates because
     * registerMethodObject checks contains first.
     */
    private ArrayList<Object> methodObjectList = new ArrayList<Object>();
    
    private static final String comp = "MemoryUsage";
    
    public MemoryUsageMonitor(IAgent agent) {
    	instance = this;
    	iAgent = agent;
    	dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }
    
    /**
     * Lazy, synchronized creation; once an instance exists the agent argument is
     * ignored.
     */
    public static synchronized MemoryUsageMonitor getInstance(IAgent agent) {
    	if(instance == null) {
    		instance = new MemoryUsageMonitor(agent);
    	}
    	return instance;
    }
    
    public void init() {
	}

    public void ITimestampedRunnable_execute(long arg0) {
    	try {
        	Iterator<Object> itr;
        	synchronized (methodObjectList) {
        		// Copying under the lock and iterating the copy lets registration calls proceed
        		// during a poll without a ConcurrentModificationException; objects registered
        		// mid-poll are picked up on the next tick.
        		itr = new ArrayList<Object>(methodObjectList).iterator();
        	}
        	while (itr.hasNext()) {
        		Object obj = itr.next();
        		getMemoryUsageMetrics(obj);
        	}
		} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_MEMORYUSAGE", bomb);}
    }
    
    private void getMemoryUsageMetrics(Object methodObj) {
    	try {
    		TibcoBWUtils.getLogger().debug("MemoryUsageMonitor.getMemoryUsageMetrics()");
    		// Loaded without initialization only to build the signature that locates
    		// onInvoke(AmiParameterList); if the class is missing, the exception goes to
    		// handleError and nothing is reported for this object.
    		Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
    		Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {null});
        	if(result != null) {
        		Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
        		TibcoBWUtils.getLogger().debug("MemoryUsage Size: " + size);
        		for (int i=0; i<size; i++) {
        			Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i)});
            		if (param!=null) {
            			String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
            			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            			if (value != null) {
            				TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
            				reportMetric(comp, name, value.toString());
            			} else {
            				TibcoBWUtils.getLogger().debug(name + ": NULL");
            				// A parameter with a null value is recorded as 0, so its counter is
            				// still updated.
            				reportMetric(comp, name, "0");
            			}
            		}        			
            	}
        	}        	
        } catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_MEMORYUSAGE", bomb);}
    }
    
    private void reportMetric(String component, String name, String value) {
    	try {
    		// new Long throws NumberFormatException for non-numeric text such as "12.5"; the catch
    		// below hands it to handleError, so only that one metric is skipped for this tick.
    		dataAccumulatorFactory.
    		safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
    		ILongCounterDataAccumulator_setValue(new Long(value));
    	} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_MEMORYUSAGE", bomb);}
    }
    
    public void registerMethodObject(Object methodObj) {
    	synchronized (methodObjectList) {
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
