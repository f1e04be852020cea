/*
 * Builds a new MultiBoundaryBlameStackFeature on every newFeature call, ignoring the given stack.
 * Each new feature also becomes the thread-local instance for the thread that asked for it.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class MultiBoundaryBlameStackFeatureFactory implements
		IBlameStackFeatureFactory {
	private final IAgent fAgent;
	
	public MultiBoundaryBlameStackFeatureFactory(final IAgent agent){
		fAgent = agent;
		
	}
	
	@Override
	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
		return new MultiBoundaryBlameStackFeature();
	}

}
