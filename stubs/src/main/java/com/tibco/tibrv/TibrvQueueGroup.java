/* Plain stand-in of TIBCO Rendezvous (not its code): a group of event queues. */
package com.tibco.tibrv;

import java.util.Arrays;
import java.util.Vector;

public class TibrvQueueGroup {

    private final Vector<TibrvQueue> queues;

    public TibrvQueueGroup(TibrvQueue... queues) {
        this.queues = new Vector<TibrvQueue>(Arrays.asList(queues));
    }
}
