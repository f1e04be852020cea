/* Plain stand-in of the APM agent's API (not its code): work that a heartbeat runs. */
package com.dorratra.util.heartbeat;

public interface ITimestampedRunnable {

    void ITimestampedRunnable_execute(long nowInMillis);
}
