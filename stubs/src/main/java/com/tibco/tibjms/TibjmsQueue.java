/* Plain stand-in of TIBCO EMS (not its code): a queue, printed as Queue[name]. */
package com.tibco.tibjms;

import javax.jms.Queue;

public class TibjmsQueue implements Queue {

    private final String fName;

    public TibjmsQueue(String name) {
        fName = name;
    }

    public String getQueueName() {
        return fName;
    }

    public String toString() {
        return "Queue[" + fName + "]";
    }
}
