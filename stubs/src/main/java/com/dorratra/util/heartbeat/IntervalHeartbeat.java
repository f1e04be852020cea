/*
 * Plain stand-in of the APM agent's API (not its code): runs behaviours on a clock. The stand-in agent
 * moves the clock with tick(now); each behaviour runs when its time has come, first after its delay
 * (or at the next tick when asked to run now) and then every period, until it is removed. The project's
 * callers pass true in the third argument for behaviours that repeat (monitors at a frequency, the
 * agent namer that removes itself) as well as for a one-off re-enable, so it does not tell them apart.
 */
package com.dorratra.util.heartbeat;

import java.util.ArrayList;
import java.util.List;

public class IntervalHeartbeat {

    private static final class Entry implements IRegisteredBehavior {
        final ITimestampedRunnable fRunnable;
        final String fDescription;
        final long fPeriod;
        long fDue;

        Entry(ITimestampedRunnable runnable, String description, long period, long due) {
            fRunnable = runnable;
            fDescription = description;
            fPeriod = period;
            fDue = due;
        }
    }

    private final List<Entry> fEntries = new ArrayList<Entry>();
    private long fNow;

    public IntervalHeartbeat(long now) {
        fNow = now;
    }

    /** Runs the behaviour every delayMillis, first after delayMillis or, with runNow, at the next tick. */
    public synchronized IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String description,
            boolean flag, long delayMillis, boolean runNow) {
        Entry entry = new Entry(runnable, description, Math.max(delayMillis, 1), runNow ? fNow : fNow + delayMillis);
        fEntries.add(entry);
        return entry;
    }

    public synchronized void removeBehavior(ITimestampedRunnable runnable) {
        for (int i = fEntries.size() - 1; i >= 0; i--) {
            if (fEntries.get(i).fRunnable == runnable) {
                fEntries.remove(i);
            }
        }
    }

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
                due.fDue += due.fPeriod;
            }
            due.fRunnable.ITimestampedRunnable_execute(now);
        }
    }
}
