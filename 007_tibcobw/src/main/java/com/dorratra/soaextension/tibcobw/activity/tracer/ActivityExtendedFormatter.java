/*
 * Formats metric group names by first running the activity group formatter and then filling in any
 * "{activityname}" placeholder with the activity name that ActivityNameUtil extracts from the
 * invocation data. The agent given to the constructor is kept only for that extraction.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.activity.nameformatter.ActivityGroupNameFormatter;

/**
 * 
 * 
 * Tibco PBD
 * 
 */
public class ActivityExtendedFormatter extends ActivityGroupNameFormatter {

	private static final String ACTIVITYNAMEPBD = "{activityname}";
	private final IAgent agent;

	/* 
	 * Replaces the {activityname} placeholder with the name of the traced activity.
	 */
	@Override
	public String INameFormatter_format(String metricGroup, InvocationData invData) {
		String result = super.INameFormatter_format(metricGroup, invData);
		// The extraction runs only when the placeholder is present. replace substitutes every
		// occurrence, so "{activityname}|{activityname}" with activity "Log" becomes "Log|Log".
		if (result.contains(ACTIVITYNAMEPBD)) {
			String extractedActivity = ActivityNameUtil.extractActivityName(invData, agent);
			result = result.replace(ACTIVITYNAMEPBD, extractedActivity);
		}
		return result;
	}

    public ActivityExtendedFormatter(IAgent agent)
    {
    	super(agent);
    	this.agent=agent;
    }
}
