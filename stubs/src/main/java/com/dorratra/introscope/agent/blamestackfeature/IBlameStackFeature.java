/* Plain stand-in of the APM agent's API (not the agent's code): a feature the agent runs along one thread's blame stack. */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBlameStackFeature {

    void onBeforePush(BlameStackFeatureStackEntry entry);

    void onAfterPop(BlameStackFeatureStackEntry popped, BlameStackFeatureStackEntry top);

    /** The component at the bottom of the blame stack, where the transaction came in. */
    void setFrontBoundary(String component);

    /** The component that was last taken off the blame stack, ending the transaction. */
    void setEndBoundary(String component);

    void tearDown();
}
