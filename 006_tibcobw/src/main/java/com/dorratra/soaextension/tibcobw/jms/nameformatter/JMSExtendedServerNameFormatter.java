/*
 * Fills the "{queue}" placeholder in a trace name with a queue name read by reflection from the
 * first invocation argument, an event context. It first tries the JMS destination of the context's
 * public "message" field, then the destination name in the receiver configuration behind the
 * public "evs" field, and finally "Default". The chosen name is cleaned before every occurrence of
 * the placeholder is replaced. Any reflection failure is logged and the name is returned
 * unchanged, placeholder included.
 */
package com.dorratra.soaextension.tibcobw.jms.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JMSExtendedServerNameFormatter implements INameFormatter {

    private static final String GET_DEST_METHOD = "getJMSDestination";
    /**
     * EMS_SERVER and QUEUE_EMS_SERVER hold the same text, so a destination containing it maps to
     * exactly that name.
     */
    private static final String EMS_SERVER = "EMS-SERVER";
    private static final String EMS_SERVER_TMP = "$TMP$";
    private static final String QUEUE_EMS_SERVER = "EMS-SERVER";
    private static final String QUEUE_TMP_SERVER = "TMP";
    private final IAgent agent;

    public JMSExtendedServerNameFormatter( IAgent agent ) {
        this.agent = agent;
    }

    /**
     * Names without the placeholder are returned as they are, with no reflection done.
     */
    public String INameFormatter_format( String name, InvocationData data ) {
        String formattedName = name;
        if (formattedName.contains("{queue}")) {
            try {
                Object eventcontextObject = data.getInvocationParameterAsObject(0);
                String queueName = extractQueueName(eventcontextObject);
                // Only a null result leads to the configuration lookup; an exception from
                // extractQueueName skips both fallbacks and goes to the catch.
                if (queueName == null) queueName = destinationNameFromReceiverConfig(data);
                if (queueName == null) queueName = "Default";
                queueName = removeBadCharacters(queueName);

                formattedName = formattedName.replace("{queue}", queueName);
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error( new Module("JMS Receive Tracer"), "Error extracting queue name", e);
            }
        }
        return formattedName;
    }

    /**
     * For example "host:7222[q]" becomes "host-7222|q ", and the trim leaves "host-7222|q".
     */
    private String removeBadCharacters(String queueName) {
    	// Replace ':' with '-', '[' with '|' and ']' with a space, then trim
		queueName = queueName.replace(':', '-');
		queueName = queueName.replace('[', '|');
		queueName = queueName.replace(']', ' ').trim();
		return queueName;
	}

	/**
	 * Goes from the event context's public "evs" field to getConfiguration and then
	 * getDestinationName. A null context or receiver throws here, which format catches and logs.
	 */
	private String destinationNameFromReceiverConfig(InvocationData data)
			throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Object eventcontextObject;
		eventcontextObject = data.getInvocationParameterAsObject(0);
		Field jmsreceiverField;
		jmsreceiverField = eventcontextObject.getClass().getField("evs");
		jmsreceiverField.setAccessible(true);
		Object jmsreceiver = jmsreceiverField.get(eventcontextObject);
		Method getConfigurationMethod = jmsreceiver.getClass().getMethod("getConfiguration");
		Object configuration = getConfigurationMethod.invoke(jmsreceiver);
		Method getDestinationName = configuration.getClass().getMethod("getDestinationName");
		return (String) getDestinationName.invoke(configuration);
	}

    /**
     * Returns null when the event context, its public "message" field or the message's destination
     * is null. The caller then tries destinationNameFromReceiverConfig.
     */
    private String extractQueueName( Object eventcontextObject ) throws NoSuchFieldException,
                                                                IllegalAccessException, NoSuchMethodException,
                                                                InvocationTargetException {
        String queueName = null;
        if (eventcontextObject != null) {

            Field messageField = eventcontextObject.getClass().getField("message");
            messageField.setAccessible(true);
            
            Object messageObject = messageField.get(eventcontextObject);
            if (messageObject != null) {

                Method getDestinationMethod = messageObject.getClass().getMethod(GET_DEST_METHOD);
                getDestinationMethod.setAccessible(true);
                
                Object destinationObject = getDestinationMethod.invoke(messageObject);
                if (destinationObject != null) queueName = formatDestination(destinationObject);
            }
        }

        return queueName;
    }

    private String formatDestination( Object destinationObject ) {
        String destinationString = destinationObject.toString();
        // The EMS_SERVER marker is checked first, so a string containing both markers yields
        // "EMS-SERVER".
        if (destinationString.indexOf(EMS_SERVER) >= 0) return QUEUE_EMS_SERVER;
        if (destinationString.indexOf(EMS_SERVER_TMP) >= 0) return QUEUE_TMP_SERVER;
        // Any other destination keeps its full toString text, which removeBadCharacters then
        // cleans.
        return destinationString;
    }

}
