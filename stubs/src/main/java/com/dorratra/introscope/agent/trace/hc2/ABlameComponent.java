/* Plain stand-in of the APM agent's API (not the agent's code): a blame key made of one or more parts. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;

import java.util.Arrays;

public class ABlameComponent implements IBlameComponent {

    private final Object[] fParts;

    private ABlameComponent(Object[] parts) {
        fParts = parts;
    }

    public static ABlameComponent getInstance(Object part) {
        return new ABlameComponent(new Object[] {part});
    }

    public static ABlameComponent getInstance(Object first, Object second) {
        return new ABlameComponent(new Object[] {first, second});
    }

    public static ABlameComponent getArrayInstance(Object[] parts) {
        return new ABlameComponent(parts.clone());
    }

    public boolean equals(Object other) {
        return other instanceof ABlameComponent && Arrays.equals(((ABlameComponent) other).fParts, fParts);
    }

    public int hashCode() {
        return Arrays.hashCode(fParts);
    }

    public String toString() {
        return Arrays.toString(fParts);
    }
}
