/*
 * Plain stand-in of TIBCO Rendezvous (not its code): an event queue. It holds at most maxEvents events
 * (0: no limit); an event past that is discarded. dispatch takes the oldest event off; destroy ends the
 * queue and drops its events.
 */
package com.tibco.tibrv;

import java.util.LinkedList;

public class TibrvQueue {

    private final String fName;
    private final int fMaxEvents;
    private final LinkedList<Object> fEvents = new LinkedList<Object>();
    private int fDiscarded;

    public TibrvQueue(String name, int maxEvents, Object... events) {
        fName = name;
        fMaxEvents = maxEvents;
        for (Object event : events) {
            if (maxEvents > 0 && fEvents.size() >= maxEvents) {
                fDiscarded++;
            } else {
                fEvents.add(event);
            }
        }
    }

    public Object dispatch() {
        return fEvents.poll();
    }

    public void destroy() {
        fEvents.clear();
    }

    public String getName() {
        return fName;
    }

    public int getCount() {
        return fEvents.size();
    }

    public int getMaxEvents() {
        return fMaxEvents;
    }

    public int getDiscardAmount() {
        return fDiscarded;
    }
}
