/* Plain stand-in of the APM agent's API (not its code): how far stack walks may go. */
package com.dorratra.introscope.agent.trace.cas;

public class StackRecursionHelper {

    public static final int kMaxRecursive = 3;
}
