/*
 * Plain stand-in of the APM agent's API (not the agent's code): the factories of blame stack features.
 * When a thread's blame stack gets its first component (the front boundary), each factory makes the
 * thread a feature, which is told the front boundary, every push and pop, and the end boundary.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlameStackFeatureAdministrator {

    private final List<IBlameStackFeatureFactory> fFactories = new CopyOnWriteArrayList<IBlameStackFeatureFactory>();

    public void addFeatureFactory(IBlameStackFeatureFactory factory) {
        fFactories.add(factory);
    }

    /** The features of a new blame stack whose front boundary is the given component. */
    public List<IBlameStackFeature> newFeatures(String frontBoundary) {
        List<IBlameStackFeature> features = new ArrayList<IBlameStackFeature>();
        for (IBlameStackFeatureFactory factory : fFactories) {
            IBlameStackFeature feature = factory.newFeature(new BlameStackFeatureBlameStack());
            feature.setFrontBoundary(frontBoundary);
            features.add(feature);
        }
        return features;
    }
}
