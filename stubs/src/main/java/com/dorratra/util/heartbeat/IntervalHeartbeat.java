/*
 * Plain stand-in of the APM agent's API (not the agent's code): runs behaviours on a timer, each at its
 * own interval. tick(now) runs at once every behaviour that is due at the given time.
 */
package com.dorratra.util.heartbeat;

import java.util.ArrayList;
import java.util.List;

public class IntervalHeartbeat {

    private static class Behavior implements IRegisteredBehavior {
        final ITimestampedRunnable fRunnable;
        final String fDescription;
        final long fInterval;
        long fNext;

        Behavior(ITimestampedRunnable runnable, String description, long interval, long next) {
            fRunnable = runnable;
            fDescription = description;
            fInterval = interval;
            fNext = next;
        }

        public String toString() {
            return fDescription;
        }
    }

    private final List<Behavior> fBehaviors = new ArrayList<Behavior>();

    /** Adds a behaviour run every interval ms; runNow makes it due at once, otherwise after one interval. */
    public synchronized IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String description,
            boolean runNow, long interval, boolean daemon) {
        Behavior behavior = new Behavior(runnable, description, interval,
                System.currentTimeMillis() + (runNow ? 0 : interval));
        fBehaviors.add(behavior);
        return behavior;
    }

    public synchronized void removeBehavior(IRegisteredBehavior behavior) {
        fBehaviors.remove(behavior);
    }

    /** The descriptions of the behaviours added and not removed. */
    public synchronized List<String> getBehaviors() {
        List<String> names = new ArrayList<String>();
        for (Behavior behavior : fBehaviors) {
            names.add(behavior.fDescription);
        }
        return names;
    }

    /** Runs every behaviour due at the given time, once, and sets when it is due next. */
    public void tick(long now) {
        List<Behavior> due = new ArrayList<Behavior>();
        synchronized (this) {
            for (Behavior behavior : fBehaviors) {
                if (behavior.fNext <= now) {
                    behavior.fNext = now + behavior.fInterval;
                    due.add(behavior);
                }
            }
        }
        for (Behavior behavior : due) {
            behavior.fRunnable.ITimestampedRunnable_execute(now);
        }
    }
}
