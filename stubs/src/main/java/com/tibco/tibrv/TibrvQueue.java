/* Plain stand-in of TIBCO BusinessWorks (not its code): a Rendezvous event queue and its counts. */
package com.tibco.tibrv;

public class TibrvQueue {

    private final String name;
    private final int count;
    private final int maxEvents;
    private final int discardAmount;

    public TibrvQueue(String name, int count, int maxEvents, int discardAmount) {
        this.name = name;
        this.count = count;
        this.maxEvents = maxEvents;
        this.discardAmount = discardAmount;
    }

    public String getName() {
        return name;
    }

    /** The events waiting. */
    public int getCount() {
        return count;
    }

    public int getMaxEvents() {
        return maxEvents;
    }

    /** The events dropped because the queue was full. */
    public int getDiscardAmount() {
        return discardAmount;
    }
}
