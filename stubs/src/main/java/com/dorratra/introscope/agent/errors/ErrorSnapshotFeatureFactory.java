/*
 * Plain stand-in of the APM agent's API (not the agent's code): the classic error snapshot feature.
 * An error flagged in the managed application is kept by the running agent with the thread's current
 * component, unless error snapshots are off (introscope.agent.errorsnapshots.enable=false).
 */
package com.dorratra.introscope.agent.errors;

import standin.StandInAgent;
import standin.ThreadState;

public class ErrorSnapshotFeatureFactory {

    /** Keeps the error; true when the agent accepted it. */
    public static boolean flagErrorInManagedApplication(String message) {
        StandInAgent agent = StandInAgent.running();
        return agent != null && agent.recordErrorSnapshot(ThreadState.get().getCurrentComponent(), message);
    }
}
