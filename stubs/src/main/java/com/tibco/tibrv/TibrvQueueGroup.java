/* Plain stand-in of TIBCO BusinessWorks (not its code): a group of Rendezvous queues. */
package com.tibco.tibrv;

import java.util.Vector;

public class TibrvQueueGroup {

    private final Vector queues = new Vector();

    public TibrvQueueGroup(TibrvQueue... members) {
        for (TibrvQueue queue : members) {
            queues.add(queue);
        }
    }
}
