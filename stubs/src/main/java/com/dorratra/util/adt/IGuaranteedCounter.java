/* Plain stand-in of the APM agent's API (not its code): a counter. */
package com.dorratra.util.adt;

public interface IGuaranteedCounter {

    /** Counts one more and returns the new count. */
    int next();

    /** Counts one less and returns the new count. */
    int prev();

    int peek();

    void reset();
}
