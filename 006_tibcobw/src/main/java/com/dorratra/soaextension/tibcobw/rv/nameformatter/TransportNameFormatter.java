/*
 * Replaces the {transport} placeholder in a metric name with a category chosen from the simple
 * class name of the traced call's object. The two certified classes give "Certified", the four
 * listed reliable classes give "Reliable", and any other class gives "UnknownTransport".
 */
package com.dorratra.soaextension.tibcobw.rv.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

public class TransportNameFormatter implements INameFormatter {

	private static final String[] KRELIABLETRANSPORTCLASSES = {"TibrvRvaTransport", "RepoTibrvRvdTransport","TibrvRvdTransport","TibrvProcessTransport"};
	
	public String getTransportType(InvocationData data) {
		Object invocationObj = data.getInvocationObject();
		String className = invocationObj.getClass().getSimpleName();
			if (className.equalsIgnoreCase("TibrvCmTransport")) {
				return "Certified";
			} else if(className.equalsIgnoreCase("TibrvCmQueueTransport")) {
				return "Certified";				
			} 
			// Checked only once neither certified name matched; matching ignores case.
			for (int i=0;i<KRELIABLETRANSPORTCLASSES.length;i++){
				if (className.equalsIgnoreCase(KRELIABLETRANSPORTCLASSES[i])) return "Reliable";
			}				
		return "UnknownTransport";
	}

	/**
	 * The agent argument is not kept.
	 */
	public TransportNameFormatter(IAgent agent) {
		super();
	}	
	/*
	 * Some metrics need certain aspects of the running application to
	 * be part of the name.  This class replaces those placeholders with
	 * specifics from the current invocation.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		// For example, "RV|{transport}" on a TibrvRvdTransport becomes "RV|Reliable".
		if (name.indexOf("{transport}", 0) >= 0) {
			name = StringUtils.replace(name, "{transport}", getTransportType(data));
		}
		return name;
	}

}
