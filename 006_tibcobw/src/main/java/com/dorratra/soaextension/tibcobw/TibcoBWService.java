package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.soaextension.tibcobw.bootstrap.BootstrapTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;

import java.util.Map;

/**
 * Agent service of the tibco business works extension. On start it reports
 * the release and build string to the module feedback when running in a
 * Tibco environment.
 */
public class TibcoBWService implements IDynamicService {

    /**Returns the service version (2). */
    public int IAgentService_getServiceVersion() {
    	return 2;
    }

    /**
     * Starts the TibcoBWService. Does nothing outside a Tibco environment.
     */

    public void IAgentService_startService(IAgent agent, Map metadata) throws Exception {
       		 
		// Checked first, so nothing is reported to the module feedback outside a Tibco
		// environment.
		if (!BootstrapTracer.isTibcoEnv) {
			TibcoBWUtils.getLogger().debug("TibcoBWService Tibco Environment false");
			return;
		}
    	agent.getBlameStackFeatureAdministrator();
    	// The same string localizer is used to build the version object and to read the release
    	// and build string.
    	IntroscopeVersion iv = new IntroscopeVersion(agent.IAgent_getStringLocalizer());
    	
    	String message = iv.IVersion_getReleaseAndBuildString(agent.IAgent_getStringLocalizer());

    	// Report the version on the module feedback
        agent.IAgent_getModuleFeedback().info(TibcoBWUtils.getModule(), message);    	
    }

    /**
     * Only logs, since start registers nothing that must be undone.
     */
    public void IAgentService_stopService(IAgent agent) throws Exception {    	
    	TibcoBWUtils.getLogger().debug("TibcoBWService is removed");
    }

}
