package com.dorratra.soaextension.tibcobw.activity.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Activity group name formatter that additionally replaces the
 * {activityname} element of the naming pattern.
 *
 */
public class ActivityExtendedFormatter extends ActivityGroupNameFormatterHC {
	
	/**
	 * PBD {activityname}.
	 */
	private static final String ACTIVITYNAMEPBD = "{activityname}";
	
	/**
	 * Agent.
	 */
	private final IAgent agent;
	
	/**
	 * Create instance of the formatter.
	 * @param agent Agent;
	 */
	public ActivityExtendedFormatter(final IAgent agent) {
		super(agent);
		// Kept for ActivityNameUtil.extractActivityName when the token is replaced.
		this.agent = agent;
	}
	
	/**
     * Attempts to construct a name from this instance using the information
     * contained in the supplied InvocationData instance. Overridden to
     * replace the {activityname} name element.
     *
     * @param name The name pattern containing embedded name tokens.
     * @param data Contains the information needed to
     * construct a name.
     * @returns The name for the operation represented by this probe.
     */
	@Override
	public String INameFormatter_format(
				final String name,
				final InvocationData data) {
		// The superclass formats first, so {activityname} is replaced only if it is still present
		// after that formatting.
		String formattedName =
			super.INameFormatter_format(name, data);
		// The check skips extracting the activity name when the token is absent. The replace
		// covers every occurrence.
		if (formattedName.contains(ACTIVITYNAMEPBD)) {
			formattedName =
					formattedName.replace(
						ACTIVITYNAMEPBD,
						ActivityNameUtil.extractActivityName(
							data,
							agent));
		}		
		return formattedName;
	}	
}
