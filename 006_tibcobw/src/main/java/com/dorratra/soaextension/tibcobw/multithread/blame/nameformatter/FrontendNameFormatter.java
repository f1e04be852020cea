/*
 * Substitutes a {frontendurl} placeholder in metric names with a label built from the traced job.
 * The label is the simple class name of the job's process starter's event source, followed by the
 * process name in parentheses. getFrontendURL reads both values by reflective field access through
 * TibcoBWUtils.getField and falls back to "UnknownURL" on any failure. isJMSType stands apart and
 * only checks a type name against known JMS context names.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.StringUtils;

public class FrontendNameFormatter implements INameFormatter {

	public FrontendNameFormatter(IAgent agent) {
		super();
	}

	/**
	 * List of Known Strings for JMS Related Frontends
	 */
	private static final String[] JMSContextTypes = { "JMSEventContext",
			"AEEventSourceContext", "JMSGetMessageEventContext",
			"ReceiveNotificationJmsEventContext", "SoapJmsEventContext" };

	/**
	 * Matching is by substring, so a qualified name such as "x.SoapJmsEventContext" is true.
	 * jmsType must not be null, since contains would throw.
	 */
	public boolean isJMSType(String jmsType) {
		boolean result = false;

		for (String contextType : JMSContextTypes) {
			if (jmsType.contains(contextType)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * 
	 * Extracts the frontend information
	 * 
	 * @param invocationData
	 * @return formatted String for the frontend
	 */
	public String getFrontendURL(InvocationData invocationData) {
		Object jobData = invocationData.getInvocationObject();
		String url = "UnknownURL";
		invocationData.getInvocationParameterAsObject(1);

		try {
			Object processStarter = TibcoBWUtils.getField(jobData,
					KConstants.KF_PROCESSSTARTER_LONG);
			Object eventSource = TibcoBWUtils.getField(processStarter,
					"eventSource");
			Object processName = TibcoBWUtils.getField(processStarter,
					"processName");
			StringBuilder sb = new StringBuilder();
			// For an event source of class JMSEventContext and process "Orders", the label becomes
			// "JMSEventContext(Orders)".
			sb.append(eventSource.getClass().getSimpleName());
			sb.append("(");
			sb.append(processName);
			sb.append(")");
			url = sb.toString();
		} catch (Exception e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}

		return (url);

	}

	public String INameFormatter_format(String name, InvocationData invocationData) {
		// Only names that contain the placeholder pay for the reflective lookup. Other names are
		// returned unchanged.
		if (name.indexOf("{frontendurl}", 0) >= 0) {
			name = StringUtils.replace(name, "{frontendurl}",
					getFrontendURL(invocationData));
		}
		return name;
	}

}
