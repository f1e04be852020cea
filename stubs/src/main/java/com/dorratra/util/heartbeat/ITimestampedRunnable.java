/* Plain stand-in of the APM agent's API (not the agent's code): a heartbeat behaviour. */
package com.dorratra.util.heartbeat;

public interface ITimestampedRunnable {

    void ITimestampedRunnable_execute(long timestamp);
}
