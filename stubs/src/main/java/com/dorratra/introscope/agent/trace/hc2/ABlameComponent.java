/* Plain stand-in of the APM agent's API (not the agent's code): a blamed component's key, from its parts. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;

import java.util.Arrays;

public abstract class ABlameComponent implements IBlameComponent {

    public static ABlameComponent getInstance(Object part) {
        return getArrayInstance(new Object[] {part});
    }

    public static ABlameComponent getInstance(Object first, Object second) {
        return getArrayInstance(new Object[] {first, second});
    }

    public static ABlameComponent getArrayInstance(final Object[] parts) {
        return new ABlameComponent() {
            public boolean equals(Object other) {
                return other instanceof ABlameComponent && other.toString().equals(toString());
            }

            public int hashCode() {
                return toString().hashCode();
            }

            public String toString() {
                return Arrays.toString(parts);
            }
        };
    }
}
