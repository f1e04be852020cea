package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;

/** The MultiBoundaryBlameStackFeatureFactory class is the factory 
 * for the MultiBoundaryBlameStackFeature.
 * This class implements IBlameStackFeatureFactory interface.
 */
public class MultiBoundaryBlameStackFeatureFactory implements IBlameStackFeatureFactory {

	private IAgent agent;
	
    /**
     *  Default Constructor for setting the agent
     *  to the data member passed by the caller.
     * @param agent a IAgent object
     */
	public MultiBoundaryBlameStackFeatureFactory(IAgent agent) {
		super();
		this.agent = agent;
		// The agent is written to the log only at debug level.
		if (TibcoBWUtils.getLogger().isDebugEnabled()) { 
			TibcoBWUtils.getLogger().debug(agent.toString());
		}		
	}
	
    /**
     *  This method returns the object of MultiBoundaryBlameStackFeature.
     * @param blameStack is of type BlameStackFeatureBlameStack
     * @return returns a IBlameStackFeature object
     */
 public IBlameStackFeature newFeature(BlameStackFeatureBlameStack blameStack) {
     // Each call constructs a feature, and the constructor stores it in the thread-local. So the
     // newest feature built on a thread replaces the earlier one there.
     return (new MultiBoundaryBlameStackFeature());
 }

}
