/*
 * Polls Hawk method objects for process definition statistics and, when the activities property is
 * set, per-activity statistics of each definition. Results are published under "Tibco|Hawk
 * Metrics|ProcessDefs|<process>" or "...|<process>|<activity>". On each tick execute snapshots the
 * registered objects, and getProcessDefsMetrics reads the flat parameter list that onInvoke
 * returns. reportProcessDefParameter splits that list into 21-entry records, takes the process
 * name from each record's first entry and may then call getActivitiesMetrics, which queries the
 * separate activities object and splits its result into 18-entry records. The processName and
 * activityName fields carry state between these calls, so entries must be read in index order, and
 * registerActivitiesMethodObject must be called before activities are fetched.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessDefsMonitor implements ITimestampedRunnable {
	private final IAgent iAgent;
	private static ProcessDefsMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory = null;
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	/**
	 * Process of the record being read; set at each multiple of 21 and prefixed to every following
	 * metric until the next record starts.
	 */
	private String processName = null;
	/**
	 * Activity of the activities record being read; set at offset 1 of each 18-entry record and
	 * kept until the next one.
	 */
	private String activityName = null;
	private static final String COMP = "ProcessDefs";

	// since activities are for each process, then put one object for activities method in this class itself... 
	private Object activitiesMethodObject = null;

	/**
	 * Parameter names that reportMetric or reportActivityMetric publish as strings instead of long
	 * counters.
	 */
	private static final String K_NAME = "Name";
	private static final String K_STARTER = "Starter";
	private static final String K_TRACING = "Tracing";
	private static final String K_LAST_RETURN_CODE = "LastReturnCode";
	private static final String K_CALLED_PROCESS_DEFS = "CalledProcessDefs";
	private static final String K_ACTIVITY_CLASS = "ActivityClass";
	
	private static final String ERROR_IN_HAWKMONITOR_PROCESSDEFS =
		"ERROR_IN_HAWKMONITOR_PROCESSDEFS";

	public ProcessDefsMonitor(IAgent iAgent) {
		this.iAgent = iAgent;
		this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
	}

	/**
	 * The agent argument only matters on the first call; afterwards the existing instance is
	 * returned.
	 */
	public static synchronized ProcessDefsMonitor getInstance(IAgent iAgent) {
		if (instance == null ) {
			instance = new ProcessDefsMonitor(iAgent);
		}
		return instance;
	}	
	
	public void init() {
		try {
			if ( TibcoBWUtils.getLogger().isDebugEnabled() ) {
				TibcoBWUtils.getLogger().debug("init  method");			
			}
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, bomb);
				
		}
		
	}
	

	public void ITimestampedRunnable_execute(long pTimestamp) {
		try {
			Iterator<Object> itr;
			synchronized (methodObjectList) {
				// Snapshot under the lock so registration changes during the reflective calls
				// cannot disturb the iteration.
				itr = new ArrayList<Object>(methodObjectList).iterator();
			}
			while (itr.hasNext()) {
				Object obj = itr.next();
				getProcessDefsMetrics(obj);
			}			
		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, bomb);
				
		}

	}
		
	private void getProcessDefsMetrics(Object methodObj) {
        try {
        	TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getProcessDefsMetrics()");
			Class ami_parameter_list = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
			// A single null argument is passed to onInvoke.
			Object objA = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] {ami_parameter_list}, new Object[1]);
			
			if (objA != null) {
				Integer result = (Integer)TibcoBWUtils.invokeMethodOnObject(objA, "size");
				TibcoBWUtils.getLogger().debug("ProcessDefs Size: " + result);
				// An exception thrown by reportProcessDefParameter ends this loop in the catch
				// below, dropping the remaining entries of this object, while the next object in
				// the snapshot still gets its own attempt.
				for (int i=0; i < result; i++) {
				     reportProcessDefParameter(i, objA);
				}
			}
		}
		catch (Exception bomb) {
				TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, bomb);
				
		}
	}

	private void reportProcessDefParameter(int i, Object objA) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Index i is field i%21 of record i/21; for example, i=0 and i=21 start the first and
		// second process, and i=20 is the last field of the first.
		int limit = 21;  // We are getting 21 outputs from hawk. but there is no api to see if that changed in future.
		Object obj = TibcoBWUtils.invokeMethodOnObject(objA, "getParameter", new Class[] {int.class}, new Object[] {i});
		
		if (obj != null) {
			String name = (String)TibcoBWUtils.invokeMethodOnObject(obj, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(obj, "getValue");
			if (i%limit == 0) {
				// String.valueOf turns a null value into "null", which then becomes the process
				// segment of the metric path.
				processName = String.valueOf(value);
				// check if activities flag is set. We can get ProcessDef to Activities in one go.
				Boolean hawkActivitiesEnabled = 
					TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.activities");
				// Activities are fetched as soon as a record starts, so they are published before
				// the remaining fields of that process.
				if (hawkActivitiesEnabled) {
					getActivitiesMetrics(processName);
				}				
			}
			// The first entry is reported too, after processName was updated, so it lands under
			// its own process.
			if (value != null) {
				TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
				reportMetric(COMP+"|"+processName, name, value.toString());
			} else {
				TibcoBWUtils.getLogger().debug(name + ": " + "NULL");
				// For counter names reportMetric turns this empty text into zero; for Name and
				// Starter it is published as an empty string.
				reportMetric(COMP+"|"+processName, name, "");			
			}	
			
		}

	}

	private void getActivitiesMetrics(String processName) {
        try {
        	TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getActivitiesMetrics()");			
			Class ami_parameter_list = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());
			Class ami_parameter = Class.forName("COM.TIBCO.hawk.ami.AmiParameter", false, ClassLoader.getSystemClassLoader());

			// Matches the AmiParameter constructor that takes name, description and value.
			Class[] stringArgClass = new Class[] {String.class, String.class, Object.class};

			Constructor constAmiParameter = ami_parameter.getConstructor(stringArgClass);
			
			//  String name, String desc, Object value
			Object[] amiElement = new Object[]{"ProcessDefName", "", processName};
			// The request's only parameter, ProcessDefName, carries the process whose activities
			// are wanted.
			Object amiParObject = constAmiParameter.newInstance(amiElement);
			// set that into a amiParameterList..
			Constructor constAmiParameterList = ami_parameter_list.getConstructor(null);
			Object amiParListObject = constAmiParameterList.newInstance();
			// add AmiParameter to list...
			TibcoBWUtils.invokeMethodOnObject(amiParListObject, "add", new Class[] {ami_parameter}, new Object[] {amiParObject});

			// now call the onInvoke from Activities MBeanMethod object. 
			Object objA = TibcoBWUtils.invokeMethodOnObject(activitiesMethodObject, "onInvoke", new Class[] {ami_parameter_list}, new Object[] {amiParListObject});
			
			if (objA != null) {
				Integer result = (Integer)TibcoBWUtils.invokeMethodOnObject(objA, "size");
				TibcoBWUtils.getLogger().debug("ActivitiesMetric Size: " + result);
				// The loop starts at 1, so entry 0 of the activities result is never read; i=1,
				// 19, 37 begin successive activities.
				for (int i=1; i < result; i++) {
					reportActivityParameter(i, objA, processName);
				}
			}
		}
		catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", bomb);			
		}
	}
		
	private void reportActivityParameter(int i, Object objA, String processName)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		// We are getting 18 outputs from hawk. but there is no api to see if that changed in future.
		int limit = 18;

		Object obj = TibcoBWUtils.invokeMethodOnObject(objA, "getParameter", new Class[] {int.class}, new Object[] {i});
		
		if (obj != null) {
			String name = (String)TibcoBWUtils.invokeMethodOnObject(obj, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(obj, "getValue");
			if ((i%limit) == 1) {  // record it for all entries... We are interested in 1st record in the batch.
				activityName = String.valueOf(value);
			}
			
			// Entries at multiples of 18 are not published; for example, i=18 is dropped and i=19
			// names the next activity.
			if ((i%limit) != 0) {
				if (value != null) {
					TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
					reportActivityMetric(COMP+"|"+processName+"|"+activityName, name, value.toString());
				} else {
					TibcoBWUtils.getLogger().debug(name + ": " + "NULL");
					reportActivityMetric(COMP+"|"+processName+"|"+activityName, name, "");			
				}	
			} 
			
		}
	}	

		
	private void reportMetric(String metricString, String name, String entry) {
		try {
			// Name and Starter are text and go to every-event string accumulators; every other
			// name is parsed as a long.
			if (name.equals(K_NAME) || name.equals(K_STARTER)) {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + metricString + ":" + name)
					.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(entry));
			} else {
				// An empty entry, coming from a null value, becomes zero; other non-numeric text
				// makes new Long throw, and the catch below reports it.
				if ("".equals(entry)){
					entry = "0";
				}
				dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + metricString + ":" + name)
					.ILongCounterDataAccumulator_setValue(new Long(entry));
			}

		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, bomb);
				
		}
		
	}	
	
	private void reportActivityMetric(String metricString, String name, String entry) {
		try {
			// These five names carry text, so they are published as strings after
			// formatToBeResourceSafe.
			if (name.equals(K_NAME) || name.equals(K_TRACING) || name.equals(K_LAST_RETURN_CODE) || name.equals(K_CALLED_PROCESS_DEFS) || name.equals(K_ACTIVITY_CLASS)) {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + metricString + ":" + name)
					.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(entry));
			} else {
				// A null or empty entry becomes zero so the long parse succeeds.
				if (entry == null || entry.isEmpty()){
					entry = "0";
				}
				dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + metricString + ":" + name)
					.ILongCounterDataAccumulator_setValue(new Long(entry));
			}

		} catch (Exception bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", bomb);
				
		}
	}	
	
	public void registerMethodObject(Object methodObj) {
		synchronized (methodObjectList) {
			// Objects already in the list by equals are ignored, so each is polled at most once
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
	
	public void registerActivitiesMethodObject(Object methodObj) {
		// Replaces any earlier object; it is not guarded by the list lock and is read on each
		// getActivitiesMetrics call.
		activitiesMethodObject = methodObj;
	}

}
