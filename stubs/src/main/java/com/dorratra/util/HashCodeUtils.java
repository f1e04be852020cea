/* Plain stand-in of the APM agent's API (not its code): folds values into a hash code. */
package com.dorratra.util;

public class HashCodeUtils {

    public static int accumulateHashCode(int hash, Object value) {
        return 37 * hash + (value == null ? 0 : value.hashCode());
    }

    public static int accumulateHashCode(int hash, long value) {
        return 37 * hash + (int) (value ^ (value >>> 32));
    }

    /** Like accumulateHashCode but the value must not be null. */
    public static int unsafeAccumulateHashCode(int hash, Object value) {
        return 37 * hash + value.hashCode();
    }
}
