/* Plain stand-in of the APM agent's API (not its code): a set whose members age out. */
package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

public interface IAgedSet {

    boolean addAged(Object value);

    boolean containsAged(Object value);

    Object remove(Object value);

    void startAging(IntervalHeartbeat heartbeat, long agingTime, long checkFrequency);
}
