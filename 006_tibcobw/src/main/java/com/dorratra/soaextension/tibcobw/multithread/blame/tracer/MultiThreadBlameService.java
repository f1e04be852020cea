/*
 * Agent service that registers a MultiBoundaryBlameStackFeatureFactory with the agent's blame
 * stack feature administrator. That factory makes a MultiBoundaryBlameStackFeature for each new
 * blame stack. The registration happens only when running in a TIBCO environment with
 * multi-boundary blame stack support enabled. Stopping the service only writes a debug message.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.soaextension.tibcobw.bootstrap.BootstrapTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;

import java.util.Map;

public class MultiThreadBlameService implements IDynamicService {

	private MultiBoundaryBlameStackFeatureFactory featureFactory;
	
	public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(IAgent agent, Map state) throws Exception {
       
    	// When either condition is false, startService adds nothing and featureFactory stays null.
    	if ( BootstrapTracer.isTibcoEnv && TibcoBWUtils.isMBBSEnabled() ){
			
			featureFactory = new MultiBoundaryBlameStackFeatureFactory(agent);
			agent.getBlameStackFeatureAdministrator().addFeatureFactory(featureFactory);
						
		}
    }

    public void IAgentService_stopService(IAgent agent) throws Exception {
    	  TibcoBWUtils.getLogger().debug("MultiThreadBlameService is removed");
    }

}
