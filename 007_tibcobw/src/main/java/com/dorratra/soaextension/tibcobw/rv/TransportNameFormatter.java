/*
 * Replaces {transport} in a metric name with the transport kind, judged from the simple class name
 * of the traced call's target object.
 */
package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.util.StringUtils;

public class TransportNameFormatter implements INameFormatter, KConstants
{
	public String getTransportType(InvocationData data)
	{
		Object invocationObj = data.getInvocationObject();
		String className = invocationObj.getClass().getSimpleName();
		// The certified checks run first, so a name that also appears in kReliableTransportClasses
		// still gives "Certified". All comparisons ignore case.
		if (className.equalsIgnoreCase("TibrvCmTransport")) {
			return "Certified";
		} else if (className.equalsIgnoreCase("TibrvCmQueueTransport")) {
			return "Certified";
		}
		for (int i = 0; i < kReliableTransportClasses.length; i++) {
			if (className.equalsIgnoreCase(kReliableTransportClasses[i])) {
				return "Reliable";
			}
		}
		return "UnknownTransport";
	}

	public TransportNameFormatter(IAgent agent)
	{
	}

	/**
	 * The transport type is computed only when the placeholder is present.
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{
		if (name.indexOf("{transport}", 0) >= 0)
		{
			name = StringUtils.replace(name, "{transport}", getTransportType(data));
		}
		return name;
	}

}
