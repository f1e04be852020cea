/*
 * Polls registered objects on each heartbeat tick, calling onInvoke reflectively and splitting the
 * flat parameter list it returns into records of 21 parameters, each keyed by the value of its
 * first parameter. Every parameter is reported under "Tibco|Hawk
 * Metrics|ProcessDefs|<key>:<name>", as a string for Name and Starter and as a long counter
 * otherwise. When the hawk activities property is enabled, each record key also goes to
 * getActivitiesMetrics. That method queries the separately registered activities object and
 * reports its 18-parameter records one level deeper in the metric path.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessDefsMonitor implements ITimestampedRunnable
{
    private final IAgent iAgent;
    private static ProcessDefsMonitor instance = null;
    private DataAccumulatorFactory dataAccumulatorFactory;
    
    private ArrayList<Object> methodObjectList = new ArrayList<Object>();
    
    private static final String comp = "ProcessDefs";
    
    /**
     * getActivitiesMetrics invokes whatever this holds, so activity metrics depend on
     * registerActivitiesMethodObject having been called; it is read and written without
     * synchronization.
     */
    private Object activitiesMethodObject = null;

	/**
	 * These names are recorded as strings: reportMetric checks kName and kStarter, and
	 * reportActivityMetric checks kName and the four names after kStarter; every other name is
	 * parsed as a long.
	 */
	private static final String kName = "Name";
	private static final String kStarter = "Starter";
	private static final String kTracing = "Tracing";
	private static final String kLastReturnCode = "LastReturnCode";
	private static final String kCalledProcessDefs = "CalledProcessDefs";
	private static final String kActivityClass = "ActivityClass";
	
	public ProcessDefsMonitor(IAgent agent) {
		instance = this;
		iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
    public static synchronized ProcessDefsMonitor getInstance(IAgent agent) {
    	if(instance == null) {
    		instance = new ProcessDefsMonitor(agent);
    	}
    	return instance;
    }
    
    public void init() {
	}

    public void ITimestampedRunnable_execute(long arg0) {
    	try {
        	Iterator<Object> itr;
        	synchronized (methodObjectList) {
        		// The snapshot is taken under the lock, so registration during a long reflective
        		// poll neither blocks nor breaks the iteration.
        		itr = new ArrayList<Object>(methodObjectList).iterator();
        	}
        	while (itr.hasNext()) {
        		Object obj = itr.next();
        		getProcessDefsMetrics(obj);
        	}
		} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSDEFS", bomb);}
    }
    
    private void getProcessDefsMetrics(Object methodObj) {
		String processName = null;
    	// Fixed record width: indices 0, 21, 42 … start a new process definition, and processName
    	// carries over to the following 20 parameters.
    	int limit = 21;
    	try {
    		TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getProcessDefsMetrics()");
    		Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
    		Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {amiParameterList}, new Object[] {null});
        	if(result != null) {
        		Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
        		TibcoBWUtils.getLogger().debug("ProcessDefs Size: " + size);
        		for (int i=0; i<size; i++) {
        			Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i)});
            		if (param!=null) {
            			String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
            			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            			// The key parameter is itself reported too, so with size 42 the keys come
            			// from indices 0 and 21 and all 42 values are reported. A null key becomes
            			// the text "null" through String.valueOf.
            			if (i%limit==0) {
            				processName = String.valueOf(value);
            			    // Activity metrics are fetched once per record, before the record's
            			    // own values are reported.
            			    if (TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.activities")) {
                			    getActivitiesMetrics(processName);
            			    }
            			} 
            			if (value != null) {
            				TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
            				reportMetric(comp+"|"+processName, name, value.toString());
            			} else {
            				TibcoBWUtils.getLogger().debug(name + ": NULL");
            				// A null value is passed on as an empty string; reportMetric then
            				// records it as an empty string for Name or Starter and as 0 for every
            				// other name.
            				reportMetric(comp+"|"+processName, name, "");
            			}
            		}
            	}
        	}        	
        } catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSDEFS", bomb);}
    }
    
    private void getActivitiesMetrics(String processName) {
    	String activityName = null;
    	// Activity records are 18 parameters wide but offset by one, because the loop below starts
    	// at index 1.
    	int limit = 18;
    	try {
    		TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getActivitiesMetrics()");
    		Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
    		Class amiParameter = Class.forName("COM.TIBCO.hawk.ami.AmiParameter", false, ClassLoader.getSystemClassLoader());
    		Class[] stringArgClass = {String.class,String.class, Object.class};
    		
    		//Make amiParameterList object here
    		Constructor constAmiParameter = amiParameter.getConstructor(stringArgClass);
        	// The query is a one-element parameter list holding a ProcessDefName parameter, with
        	// an empty second argument and the process name as its value. It is built reflectively
        	// through the three-argument constructor and the list's add method.
        	Object[] amiElement = {"ProcessDefName", "", processName};
        	Object amiParObject =  constAmiParameter.newInstance(amiElement);
    		
        	Constructor constAmiParameterList = amiParameterList.getConstructor(null);
        	Object amiParListObject = constAmiParameterList.newInstance();
        	TibcoBWUtils.invokeMethodOnObject(amiParListObject, "add", new Class[] {amiParameter}, new Object[] {amiParObject});
        	
    		Object result = TibcoBWUtils.invokeMethodOnObject(activitiesMethodObject, "onInvoke", new Class[] {amiParameterList}, new Object[] {amiParListObject});
    	
    		if(result != null) {
    			Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
    			TibcoBWUtils.getLogger().debug("ActivitiesMetric Size: " + size);
    			// Index 0 is never read. With limit 18, indices 1, 19, 37 … set activityName and
    			// are reported, indices 18, 36 … are skipped entirely, and everything in between
    			// is reported under the current activityName.
    			for (int i=1; i<size; i++) {
    				Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] {int.class}, new Object[] {new Integer(i)});
    				if (param!=null) {
    					String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
    					Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
    					if (i%limit==1) {
    						activityName = String.valueOf(value);
    					}
    					if (i%limit!=0) {
    						if (value != null) {                        			
    							TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
    							reportActivityMetric(comp+"|"+processName+"|"+activityName, name, value.toString());
    						} else {
    							TibcoBWUtils.getLogger().debug(name + ": NULL");
    							reportActivityMetric(comp+"|"+processName+"|"+activityName, name, "");
    						}
    					}
    				}
    			}        			
            }        	
    	} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", bomb);}
    }
    
    
    private void reportMetric(String component, String name, String value) {
    	try {
    		// Example: component "ProcessDefs|OrderFlow" with name "Starter" adds the formatted
    		// value to the string accumulator "Tibco|Hawk Metrics|ProcessDefs|OrderFlow:Starter".
    		if(name.equals(kName) || name.equals(kStarter)) {
        		dataAccumulatorFactory.
        		safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
        		IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
        	} else {
        		// An empty value means the source value was null, and it becomes 0. Any other
        		// non-numeric text makes new Long throw; handleError absorbs that and only this
        		// metric is skipped.
        		if("".equals(value)) {value = "0";}
        		dataAccumulatorFactory.
        		safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
        		ILongCounterDataAccumulator_setValue(new Long(value));
        	}
    	} catch (Throwable bomb) {TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_PROCESSDEFS", bomb);}
    }
    
    
    
    private void reportActivityMetric(String component, String name, String value) {
    	try 
    	{
    		if(name.equals(kName) || name.equals(kTracing) || name.equals(kLastReturnCode)  || name.equals(kCalledProcessDefs) || name.equals(kActivityClass)) 
    		{
        		dataAccumulatorFactory.
        		safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
        		IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
        	} 
    		else 
        	{
        		// Null or empty values become 0 before parsing; other non-numeric text throws from
        		// new Long and is handled below.
        		if(value == null || "".equals(value)) {value = "0";}
        		dataAccumulatorFactory.
        		safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).
        		ILongCounterDataAccumulator_setValue(new Long(value));
        	}
    	} 
    	catch (Throwable bomb) 
    	{
    		TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", bomb);
    	}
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
    
    public void registerActivitiesMethodObject(Object methodObj) {
    	// Replaces any earlier object: only one activities object is kept, unlike the list of
    	// polled objects.
    	activitiesMethodObject = methodObj;
    }
}
