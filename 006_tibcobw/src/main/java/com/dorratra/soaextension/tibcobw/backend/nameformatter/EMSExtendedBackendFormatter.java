/*
 * Replaces {queue} in a metric name with a label for the JMS destination of a send.
 * QueueNameHelper resolves the destination from the first invocation parameter and the producer
 * object. When it finds none, a warning is logged and the placeholder is left in the name.
 */
package com.dorratra.soaextension.tibcobw.backend.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.QueueNameHelper;

public class EMSExtendedBackendFormatter implements INameFormatter {
	
    private final IAgent agent;
    private static final String QUEUE = "{queue}";
    private static final String EMS_SERVER = "EMS-SERVER";
    private static final String QUEUE_EMS_SERVER = "Queue|" + EMS_SERVER;
    private static final String QUEUE_TMP_SERVER = "Queue|TMP";
    private static final String EMS_SERVER_TMP = "$TMP$";
	
    public String INameFormatter_format(String name, InvocationData _data) {
    	String formattedName = name;
        if (formattedName.indexOf(QUEUE) >= 0) {
        	Object destinationObject = _data.getInvocationParameterAsObject(0);
        	Object producerObject = _data.getInvocationObject();
        	Object destination = QueueNameHelper.extractQueueName(agent, destinationObject, producerObject);
        	if(destination != null) {
        		formattedName = formattedName.replace(QUEUE, formatDestination(destination));
        	}else {
				agent.IAgent_getModuleFeedback().warn("No destination found on JMS send");        		
        	}
        }
        return formattedName;
    }
    
    /**
     * Destinations containing EMS-SERVER collapse to "Queue|EMS-SERVER"; that check runs first.
     * Those containing $TMP$ collapse to "Queue|TMP". Any other is rewritten: every ':' becomes
     * '-', '[' becomes '|' and ']' becomes a space that is then trimmed, so "Queue[orders:eu]"
     * becomes "Queue|orders-eu".
     */
    private String formatDestination(Object destinationObject) {
		String destinationString = destinationObject.toString();
		if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug("Detected Destination: " + destinationString);
		}
		if (destinationString.indexOf(EMS_SERVER) >= 0) {
			return QUEUE_EMS_SERVER;
		} else if (destinationString.indexOf(EMS_SERVER_TMP) >= 0) {
			return QUEUE_TMP_SERVER;
		} else {
			destinationString = destinationString.replace(':', '-');
			destinationString = destinationString.replace('[', '|');
			destinationString = destinationString.replace(']', ' ').trim();
			return destinationString;
		}
	}

    /**
     * @param agent the agent
     */
    public EMSExtendedBackendFormatter(IAgent agent) {
        this.agent = agent;
    }
}
