/*
 * Plain stand-in of TIBCO EMS (not its code): a JMS message with its id (an EMS server's ids name the
 * server, ID:EMS-SERVER.<n>), its destination and its string properties.
 */
package com.tibco.tibjms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;

public class TibjmsMessage {

    private final String fMessageId;
    private final Destination fDestination;
    private final Map<String, String> fProperties = new HashMap<String, String>();

    public TibjmsMessage(String messageId, Destination destination) {
        fMessageId = messageId;
        fDestination = destination;
    }

    public String getJMSMessageID() {
        return fMessageId;
    }

    public Destination getJMSDestination() {
        return fDestination;
    }

    public String getStringProperty(String name) {
        return fProperties.get(name);
    }

    public void setStringProperty(String name, String value) {
        fProperties.put(name, value);
    }
}
