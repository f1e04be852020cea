package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Replaces {queue} in a send metric name with the destination. Names without the placeholder are
 * returned unchanged.
 */
public class EMSExtendedBackendFormatter implements INameFormatter {
	private final IAgent agent;

	private static final String QUEUE = "{queue}";
	private static final String EMS_SERVER = "EMS-SERVER";
	private static final String QUEUE_EMS_SERVER = "Queue|" + EMS_SERVER;
	private static final String QUEUE_TMP_SERVER = "Queue|TMP";
	private static final String EMS_SERVER_TMP = "$TMP$";

	/**
	 * Method used to format the queue names replacing EMS-Server String for
	 * Queue|EMS-SERVER, $TMP$ for Queue|TMP and all the bad characters.
	 * 
	 * @param name
	 *            of the realName metric name.
	 * @param data
	 *            invocation data.
	 * @return the new metric name.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		String formattedName = name;

		if (formattedName.indexOf(QUEUE, 0) >= 0) {
			// The first invocation argument is the destination and the invocation target the
			// producer. QueueNameHelper resolves the queue from both.
			Object destinationObject = data.getInvocationParameterAsObject(0);
			Object producerObject = data.getInvocationObject();

			Object destination = QueueNameHelper.extractQueueName(agent,
					destinationObject, producerObject);

			if (destination != null) {
				formattedName = formattedName.replace(QUEUE,
						formatDestination(destination));
			} else {
				// The name keeps the literal {queue} placeholder here.
				agent.IAgent_getModuleFeedback().warn(
						"No destination found on JMS send");
			}
		}
		return formattedName;
	}

	/**
	 * This method format the destination object replacing EMS-Server String for
	 * Queue|EMS-SERVER, $TMP$ for Queue|TMP and all the bad characters.
	 * 
	 * @param destinationObject
	 *            to be formatted.
	 * @return the destination String of the realName metric name formatted.
	 */
	private String formatDestination(Object destinationObject) {
		String destinationString = destinationObject.toString();

		if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug(
					"Detected Destination: " + destinationString);
		}

		// "> 0" ignores a match at index 0, so the marker must come after the start of the string.
		if (destinationString.indexOf(EMS_SERVER) > 0) {
			return QUEUE_EMS_SERVER;
		}

		if (destinationString.indexOf(EMS_SERVER_TMP) > 0) {
			return QUEUE_TMP_SERVER;
		}

		// Example: "Queue[orders:in]" becomes "Queue|orders-in".
		destinationString = destinationString.replace(':', '-');
		destinationString = destinationString.replace('[', '|');
		destinationString = destinationString.replace(']', ' ').trim();

		return destinationString;
	}

	public EMSExtendedBackendFormatter(IAgent agent) {
		this.agent = agent;
	}
}
