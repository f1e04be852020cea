/*
 * Replaces the "{frontendurl}" placeholder in a metric name with a label for the process starter
 * behind the traced object. The label is the simple class name of the starter's event source
 * followed by its process name in parentheses. The starter and its fields are read by reflection.
 * isJMSType tests a type name against a fixed list of JMS-related context class names.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.StringUtils;

public class FrontendNameFormatter implements INameFormatter, KConstants {
	private static final String kEMS_SERVER = "EMS-SERVER";
	private static final String kTIBCO_EMS_SERVER = "TIBCO EMS Server";
	private static final String kTIBCO_RV = "TIBCO Rendzvous";
	private static final String kJMS_SERVER = "JMS Server";
	private static final String kAtString = " at ";
	private static final String kUrlString = "URL=tcp://";
	private static final String kOnPortString = " on port ";
	private static final String kRegex = ".*:\\d*";
	private static final String[] JMSContextTypes = { "JMSEventContext",
		"AEEventSourceContext", "JMSGetMessageEventContext",
		"ReceiveNotificationJmsEventContext", "SoapJmsEventContext" };

	public FrontendNameFormatter(IAgent agent) {

	}

	/**
	 * This is a substring match, so "SoapJmsEventContextImpl" counts as JMS. A null type throws
	 * NullPointerException.
	 */
	public boolean isJMSType(String type) {
		boolean isJMSType = false;

		for (String jmsType : JMSContextTypes) {
			if (type.contains(jmsType)) {
				isJMSType = true;
				break;
			}
		}

		return isJMSType;
	}

	public String getFrontendURL(InvocationData data) {
		Object invocationObject = data.getInvocationObject();
		String url = "UnknownURL";

		data.getInvocationParameterAsObject(1);

		// Any reflection failure prints the stack trace and leaves "UnknownURL" as the result. A
		// null event source also ends here, because getClass throws.
		try {
			Object processStarter = TibcoBWUtils.getField(invocationObject,
					kF_ProcessStarter_Long);
			Object eventSource = TibcoBWUtils.getField(processStarter, "eventSource");
			Object processName = TibcoBWUtils.getField(processStarter, "processName");

			// Formats as "<EventSourceType>(<processName>)"
			StringBuilder sb = new StringBuilder();
			sb.append(eventSource.getClass().getSimpleName());
			sb.append("(");
			sb.append(processName);
			sb.append(")");
			// For example, event source class "Listener" and process name "Orders" give
			// "Listener(Orders)".
			url = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}


	public String INameFormatter_format(String name, InvocationData data) {

		// The reflective lookup runs only for names that contain the placeholder, and other names
		// come back unchanged.
		if (name.indexOf("{frontendurl}", 0) >= 0) {
			name = StringUtils.replace(name, "{frontendurl}", getFrontendURL(data));
		}

		return name;
	}

}
