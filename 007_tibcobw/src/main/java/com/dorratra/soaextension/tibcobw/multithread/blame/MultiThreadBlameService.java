package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;

import java.util.Map;

/**
 * A {@link IAgentService} that registers the multi boundary blame stack
 * feature factory when MBBS is enabled.
 */
public class MultiThreadBlameService implements IAgentService {

	private MultiBoundaryBlameStackFeatureFactory featureFactory;

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	/**
	 * The factory is registered only if MBBS is enabled when the service starts. Otherwise nothing
	 * is added and featureFactory stays null.
	 */
	public void IAgentService_startService( IAgent agent, Map configMap) throws Exception {
		if(TibcoBWUtils.isMBBSEnabled()){
			featureFactory = new MultiBoundaryBlameStackFeatureFactory(agent);
            agent.getBlameStackFeatureAdministrator().addFeatureFactory(featureFactory);

		}
	}
}
