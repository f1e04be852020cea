/* Plain stand-in of TIBCO BusinessWorks (not its code): the event of a JMS message received by a process starter. */
package com.tibco.plugin.jms;

import com.tibco.tibjms.TibjmsMessage;

public class JMSEventContext {

    public final TibjmsMessage message;

    public JMSEventContext(TibjmsMessage received) {
        message = received;
    }
}
