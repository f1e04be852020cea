/*
 * Polls registered objects on each heartbeat tick, passing each object's own getArguments result
 * to its onInvoke and reading the returned flat parameter list in records of 11. The second
 * parameter of each record supplies the job key, and the first is skipped. Every reported value
 * goes to a string accumulator at "Tibco|Hawk Metrics|Processes|<key>:<name>", so nothing here is
 * parsed as a number. Registered objects are kept in a duplicate-free list that each poll copies
 * before iterating.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class ProcessesMonitor implements ITimestampedRunnable
{
    private final IAgent iAgent;
    private static ProcessesMonitor instance = null;
    private DataAccumulatorFactory dataAccumulatorFactory;
    
    private ArrayList<Object> methodObjectList = new ArrayList<Object>();
    
    private static final String comp = "Processes";
    
    public ProcessesMonitor(IAgent agent) {
    	instance = this;
    	iAgent = agent;
    	dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }
    
    public static synchronized ProcessesMonitor getInstance(IAgent agent) {
    	if(instance == null) {
    		instance = new ProcessesMonitor(agent);
    	}
    	return instance;
    }
    
    public void init() {
	}

    public void ITimestampedRunnable_execute(long arg0) {
    	try {
        	Iterator<Object> itr;
        	// The copy is made under the lock so that registrations during a poll do not disturb
        	// the iteration.
        	synchronized (methodObjectList) {
        		itr = new ArrayList<Object>(methodObjectList).iterator();
        	}
        	while (itr.hasNext()) {
        		Object obj = itr.next();
        		getProcessesMetrics(obj);
        	}
		} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSES", bomb);}
    }
    
    private void getProcessesMetrics(Object methodObj) {
    	String jobName = null;
    	// With width 11, indices 1, 12, 23 … set jobName and indices 0, 11, 22 … are never
    	// reported; for size 22 that reports 20 parameters under two job keys.
    	int limit = 11;
    	try {
    		TibcoBWUtils.getLogger().debug("ProcessesMonitor.getProcessesMetrics()");
    		Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
    		// The onInvoke argument comes from the polled object itself via getArguments, and is
    		// read again on every tick.
    		Object argument = TibcoBWUtils.invokeMethodOnObject(methodObj, "getArguments");
        	Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {argument});
        	if(result != null) {
        		Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
        		TibcoBWUtils.getLogger().debug("Processes Size: " + size);
        		for (int i=0; i<size; i++) {
        			Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i)});
            		if (param!=null) {
            			String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
            			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");           			
            			// jobName is set before the check below, so the key parameter is also
            			// reported under its own key; a null key becomes the text "null".
            			if (i%limit==1) {
            				jobName = String.valueOf(value);
            			}
            			if (i%limit!=0) {
            				if (value != null) {                        			
            					TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
            					reportMetric(comp+"|"+jobName, name, value.toString());
                			} else {
                				TibcoBWUtils.getLogger().debug(name + ": NULL");
                				// A null value is recorded as the string "0", not as a number,
                				// because reportMetric always uses a string accumulator.
                				reportMetric(comp+"|"+jobName, name, "0");
                			}
            			}
            		}
            	}
        	}        	
        } catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSES", bomb);}
    }
    
    private void reportMetric(String component, String name, String value) {
    	try {
    		dataAccumulatorFactory.
    		safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
    		IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
    	} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSES", bomb);}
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
