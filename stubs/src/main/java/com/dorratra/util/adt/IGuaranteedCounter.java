/* Plain stand-in of the APM agent's API (not the agent's code): a thread-safe counter. */
package com.dorratra.util.adt;

public interface IGuaranteedCounter {

    /** Counts one up and returns the new count. */
    int next();

    /** Counts one down and returns the new count. */
    int prev();
}
