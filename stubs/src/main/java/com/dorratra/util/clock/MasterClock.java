/* Plain stand-in of the APM agent's API (not the agent's code): the agent's clock. */
package com.dorratra.util.clock;

public class MasterClock {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
