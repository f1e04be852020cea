package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Replaces {queue} in a receive metric name with the message destination. Falls back to the
 * receiver configuration, then to "Default".
 */
public class JMSExtendedServerNameFormatter implements INameFormatter {
	private final IAgent agent;

	private static final String _GET_DEST_METHOD = "getJMSDestination";

	private static final String EMS_SERVER = "EMS-SERVER";
	private static final String QUEUE_EMS_SERVER = EMS_SERVER;

	private static final String EMS_SERVER_TMP = "$TMP$";
	private static final String QUEUE_TMP_SERVER = "TMP";

	/**
	 * Method used to format the queue names replacing the {queue} placeholder
	 * with the received message's queue name, cleaned of bad characters.
	 * 
	 * @param name
	 *            of the realName metric name.
	 * @param data
	 *            invocation data.
	 * @return the new metric name.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		String formattedName = name;

		if (formattedName.contains("{queue}")) {
			// Any reflection failure is logged as an error, and the name is returned with {queue}
			// still in it.
			try {
				Object eventcontextObject = data.getInvocationParameterAsObject(0);

				// Null when the event context, its message or the destination is null, which leads
				// to the fallbacks.
				String queueName = extractQueueName(eventcontextObject);

				/**
				 * Getting the queue name from the receiver configuration
				 * object
				 */
				if (queueName == null) {
					queueName = destinationNameFromReceiverConfig(data);
				}

				/**
				 * Last option if everything fails.
				 */
				if (queueName == null) {
					queueName = "Default";
				}

				// Cleaning runs after the fallbacks, so every source is treated alike. Example:
				// "Queue[a:b]" becomes "Queue|a-b".
				queueName = removeBadCharacters(queueName);

				formattedName = formattedName.replace("{queue}", queueName);

			} catch (Exception e) {
				agent.IAgent_getModuleFeedback().error(new Module("JMS Receive Tracer"), "Error extracting queue name", e);
			}
		}

		return formattedName;
	}

	/**
	 * Replaces the characters not allowed in a metric name.
	 * 
	 * @param queueName
	 *            to be cleaned.
	 * @return the cleaned queue name.
	 */
	private String removeBadCharacters(String queueName) {

		queueName = queueName.replace(':', '-');
		queueName = queueName.replace('[', '|');
		queueName = queueName.replace(']', ' ').trim();

		return queueName;
	}

	/**
	 * Reads the public field evs of the first argument, then calls
	 * getConfiguration().getDestinationName() on it. Any step failing throws to
	 * INameFormatter_format.
	 */
	private String destinationNameFromReceiverConfig(InvocationData data) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {

		Object eventcontextObject = data.getInvocationParameterAsObject(0);

		// getField sees only public fields, inherited ones included. A non-public evs throws
		// NoSuchFieldException.
		Field jmsreceiverField = eventcontextObject.getClass().getField("evs");
		jmsreceiverField.setAccessible(true);

		Object jmsreceiver = jmsreceiverField.get(eventcontextObject);

		Method getConfigurationMethod = jmsreceiver.getClass().getMethod("getConfiguration");

		Object configuration = getConfigurationMethod.invoke(jmsreceiver);

		Method getDestinationNameMethod = configuration.getClass().getMethod("getDestinationName");

		return (String) getDestinationNameMethod.invoke(configuration);
	}

	private String extractQueueName(Object eventcontextObject)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {

		if (null != eventcontextObject) {
			Field messageField = eventcontextObject.getClass().getField("message");

			messageField.setAccessible(true);

			Object messageObject = messageField.get(eventcontextObject);

			if (null != messageObject) {
				// getMethod finds public methods, including ones declared on superclasses and
				// interfaces.
				Method getDestinationMethod = messageObject.getClass().getMethod(_GET_DEST_METHOD);

				getDestinationMethod.setAccessible(true);

				Object destinationObject = getDestinationMethod.invoke(messageObject);

				if (null != destinationObject) {
					return formatDestination(destinationObject);
				}
			}
		}
		return null;
	}

	/**
	 * This method format the destination object replacing EMS-Server String for
	 * EMS-SERVER and $TMP$ for TMP.
	 * 
	 * @param destinationObject
	 *            to be formatted.
	 * @return the destination String of the realName metric name formatted.
	 */
	private String formatDestination(Object destinationObject) {
		String destinationString = destinationObject.toString();

		// Unlike EMSExtendedBackendFormatter, these return bare names with no "Queue|" prefix. ">
		// 0" ignores a match at index 0.
		if (destinationString.indexOf(EMS_SERVER) > 0) {
			return QUEUE_EMS_SERVER;
		}

		if (destinationString.indexOf(EMS_SERVER_TMP) > 0) {
			return QUEUE_TMP_SERVER;
		}
		return destinationString;
	}

	public JMSExtendedServerNameFormatter(IAgent agent) {
		this.agent = agent;
	}
}
