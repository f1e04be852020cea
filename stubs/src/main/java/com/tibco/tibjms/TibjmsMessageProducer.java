/* Plain stand-in of TIBCO EMS (not its code): a producer that sends to its own destination unless given another. */
package com.tibco.tibjms;

import javax.jms.Destination;

public class TibjmsMessageProducer {

    private final Destination fDestination;

    public TibjmsMessageProducer(Destination destination) {
        fDestination = destination;
    }

    public Destination getDestination() {
        return fDestination;
    }
}
