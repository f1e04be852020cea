/*
 * Plain stand-in of the APM agent's API (not the agent's code): runs its behaviours every interval on
 * a daemon timer, and all of them at once on tick().
 */
package com.dorratra.util.heartbeat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntervalHeartbeat {

    private final Timer fTimer = new Timer("Heartbeat", true);
    private final List<ITimestampedRunnable> fBehaviors = new CopyOnWriteArrayList<ITimestampedRunnable>();

    public IRegisteredBehavior addBehavior(final ITimestampedRunnable behavior, String description,
            boolean cycle, long intervalMillis, boolean startNow) {
        fBehaviors.add(behavior);
        TimerTask task = new TimerTask() {
            public void run() {
                behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
            }
        };
        if (cycle) {
            fTimer.schedule(task, startNow ? 0 : intervalMillis, intervalMillis);
        } else {
            fTimer.schedule(task, startNow ? 0 : intervalMillis);
        }
        return new IRegisteredBehavior() {
        };
    }

    /** Runs every behaviour now, on the caller's thread. */
    public void tick() {
        long now = System.currentTimeMillis();
        for (ITimestampedRunnable behavior : fBehaviors) {
            behavior.ITimestampedRunnable_execute(now);
        }
    }
}
