/*
 * Plain stand-in of the APM agent's API (not its code): runs behaviours on a clock. The stand-in agent
 * moves the clock with tick(now); each behaviour runs when its time has come, once or every period.
 */
package com.dorratra.util.heartbeat;

import java.util.ArrayList;
import java.util.List;

public class IntervalHeartbeat {

    private static final class Entry implements IRegisteredBehavior {
        final ITimestampedRunnable fRunnable;
        final String fDescription;
        final boolean fOnce;
        final long fPeriod;
        long fDue;

        Entry(ITimestampedRunnable runnable, String description, boolean once, long period, long due) {
            fRunnable = runnable;
            fDescription = description;
            fOnce = once;
            fPeriod = period;
            fDue = due;
        }
    }

    private final List<Entry> fEntries = new ArrayList<Entry>();
    private long fNow;

    public IntervalHeartbeat(long now) {
        fNow = now;
    }

    /** Runs the behaviour after delayMillis, then every delayMillis when cycle; runNow runs it at the next tick. */
    public synchronized IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String description,
            boolean cycle, long delayMillis, boolean runNow) {
        Entry entry = new Entry(runnable, description, !cycle, Math.max(delayMillis, 1),
                runNow ? fNow : fNow + delayMillis);
        fEntries.add(entry);
        return entry;
    }

    /** Removes the behaviour that addBehavior registered. */
    public synchronized void removeBehavior(IRegisteredBehavior behavior) {
        fEntries.remove(behavior);
    }

    /** The descriptions of the behaviours added and not removed. */
    public synchronized List<String> getBehaviors() {
        List<String> descriptions = new ArrayList<String>();
        for (Entry entry : fEntries) {
            descriptions.add(entry.fDescription);
        }
        return descriptions;
    }

    public synchronized void removeBehavior(ITimestampedRunnable runnable) {
        for (int i = fEntries.size() - 1; i >= 0; i--) {
            if (fEntries.get(i).fRunnable == runnable) {
                fEntries.remove(i);
            }
        }
    }

    public synchronized long now() {
        return fNow;
    }

    /** Sets the clock and runs every behaviour whose time has come (a period may come more than once). */
    public void tick(long now) {
        synchronized (this) {
            fNow = now;
        }
        while (true) {
            Entry due = null;
            synchronized (this) {
                for (Entry entry : fEntries) {
                    if (entry.fDue <= now && (due == null || entry.fDue < due.fDue)) {
                        due = entry;
                    }
                }
                if (due == null) {
                    return;
                }
                if (due.fOnce) {
                    fEntries.remove(due);
                } else {
                    due.fDue += due.fPeriod;
                }
            }
            due.fRunnable.ITimestampedRunnable_execute(now);
        }
    }
}
