/*
 * Extracts a metric-safe activity name from a probed activity object by reflection. It reads the
 * context field declared on the activity class, then calls getName on that context. The Field and
 * Method are cached in volatile statics after the first successful lookup.
 */
package com.dorratra.soaextension.tibcobw.activity.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityNameUtil {
	static private volatile Field contextField;
	final private static String COM_TIBCO_PE_PLUGIN_ACTIVITY = "com.tibco.pe.plugin.Activity";
	static private volatile Method getActivityNameMethod;

	private ActivityNameUtil() {
	}

	private final static Object[] EMPTYOBJECTARRAY = new Object[0];
	private final static String CONTEXT_FIELD = "context";
	private final static String GET_NAME = "getName";
	private final static String ERROR_IN_GETTING_ACTIVITY_NAME = "Error in getting Activity Name";
	private final static String METRICSEPERATOR = "|";
	private final static char METRICSEPERATORII = '|';
	private final static char METRICDIVIDER = ':';

	/**
	 * Returns "undefined" when the context is null or when any step fails, with failures reported
	 * to the agent's module feedback. It returns null if getName returns null. ':' becomes '-',
	 * one trailing '|' is dropped, and any remaining '|' become '-'. For example, "Map:Step|x|"
	 * becomes "Map-Step|x|", then "Map-Step|x", then "Map-Step-x".
	 */
	public static String extractActivityName(InvocationData data, IAgent iAgent) {
		String activityName = "undefined";
		try {
			if (contextField == null) {
				// The class is loaded through the system class loader without initializing it.
				// getName is later resolved on the first context's concrete class and reused for
				// all later contexts.
				Class activityClass = Class.forName(COM_TIBCO_PE_PLUGIN_ACTIVITY,
						false, ClassLoader.getSystemClassLoader());
				Field field = activityClass.getDeclaredField(CONTEXT_FIELD);
				field.setAccessible(true);
				contextField = field;
			}

			Object actvityContext =	contextField.get(data.getInvocationObject());
			if (actvityContext != null) {
				if (getActivityNameMethod == null) {
					Method method = actvityContext.getClass().getDeclaredMethod(GET_NAME);
					method.setAccessible(true);
					getActivityNameMethod = method;
				}

				activityName = (String) getActivityNameMethod.invoke(actvityContext,	EMPTYOBJECTARRAY);

				if (activityName != null && (!activityName.trim().equals(""))) {
					activityName = activityName.replace(METRICDIVIDER, '-');
					// removing a trailing separator at the end of the string
					if (activityName.endsWith(METRICSEPERATOR))
					{
						activityName = activityName.substring(0, activityName.length()-1);
					}
					activityName = activityName.replace(METRICSEPERATORII, '-'); 
				}
			}
		} catch (Exception e) {
			iAgent.IAgent_getModuleFeedback().error(e);
			iAgent.IAgent_getModuleFeedback().error(ERROR_IN_GETTING_ACTIVITY_NAME);
		}
		return activityName;
	}
}
