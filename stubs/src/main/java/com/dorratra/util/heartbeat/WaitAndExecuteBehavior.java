/*
 * Plain stand-in of the APM agent's API (not its code): a behaviour that its heartbeat runs every
 * cycle until execute() returns true or kill() is called.
 */
package com.dorratra.util.heartbeat;

public abstract class WaitAndExecuteBehavior implements ITimestampedRunnable {

    private final IntervalHeartbeat fHeartbeat;

    public WaitAndExecuteBehavior(IntervalHeartbeat heartbeat, long cycleInMillis, String description) {
        fHeartbeat = heartbeat;
        if (heartbeat != null) {
            heartbeat.addBehavior(this, description, true, (int) cycleInMillis, false);
        }
    }

    protected abstract boolean execute();

    public void ITimestampedRunnable_execute(long nowInMillis) {
        if (execute()) {
            kill();
        }
    }

    public void kill() {
        if (fHeartbeat != null) {
            fHeartbeat.removeBehavior(this);
        }
    }
}
