/* Plain stand-in of the APM agent's API (not the agent's code): the stall feature (the stand-in finds no stalls). */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;

public class StallFeatureBase {

    /** Hands the call's parent to stall detection, which the stand-in agent does not run. */
    public static void putValidParentInStallPoint(IStackElement data) {
    }
}
