/* Plain stand-in of the APM agent's API (not the agent's code): makes the feature of one blame stack. */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBlameStackFeatureFactory {

    IBlameStackFeature newFeature(BlameStackFeatureBlameStack blameStack);
}
