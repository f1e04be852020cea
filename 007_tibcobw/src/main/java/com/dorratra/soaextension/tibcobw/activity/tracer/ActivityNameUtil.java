/*
 * Derives a metric-safe activity name: it reads the private "context" field declared on
 * com.tibco.pe.plugin.Activity from the invoked object, calls getName on that context, and
 * replaces ':' and '|' with '-'. Both reflective handles are cached statically after first use.
 * Any exception is logged and leaves the result as "undefined".
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityNameUtil {

	private static volatile Field contextField;
	private final static String COM_TIBCO_PE_PLUGIN_ACTIVITY = "com.tibco.pe.plugin.Activity";
	private static volatile Method getActivityNameMethod;
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final String CONTEXTFIELD = "context";
	private static final String GET_NAME = "getName";
	private static final String ERROR_IN_GETTING_ACTIVITY_NAME = "Error in getting Activity Name";
	private static final String METRICSEPERATOR = "|";
	private static final char METRICSEPERATORII = '|';
	private static final char METRICDIVIDER = ':';

	protected static String extractActivityName(InvocationData data, IAgent agent){
		String activityName = "undefined";
		try {
			if (contextField == null) {
				// Resolved through the system class loader without initialising the class, so
				// Activity must be visible there.
				Class activityClass = Class.forName(COM_TIBCO_PE_PLUGIN_ACTIVITY, false, ClassLoader
						.getSystemClassLoader());
				Field field = activityClass.getDeclaredField(CONTEXTFIELD);
				field.setAccessible(true);
				contextField = field;
			}
		
			Object actvityContext = contextField.get(data.getInvocationObject());

			if (getActivityNameMethod == null) {
				Method method = actvityContext.getClass().getDeclaredMethod(GET_NAME);
				method.setAccessible(true);
				getActivityNameMethod = method;
			}
						
			if (actvityContext != null ) {
				activityName = (String) getActivityNameMethod.invoke(actvityContext, EMPTYOBJECTARRAY);
				// A null name is returned as null, and a blank name is returned unchanged.
				if(activityName != null && !activityName.trim().equals("")){
					activityName = activityName.replace(METRICDIVIDER, '-');
			        // A trailing '|' is dropped rather than turned into '-'. For example,
			        // "Map:Order|" becomes "Map-Order|" and then "Map-Order".
			        if (activityName.endsWith(METRICSEPERATOR)) {
			            activityName = activityName.substring(0, activityName.length() - 1);
			        }		
					activityName =  activityName.replace(METRICSEPERATORII,'-');
				}
			}

		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error(e);
			agent.IAgent_getModuleFeedback().error(ERROR_IN_GETTING_ACTIVITY_NAME);
		}
		return activityName;
	}	
}
