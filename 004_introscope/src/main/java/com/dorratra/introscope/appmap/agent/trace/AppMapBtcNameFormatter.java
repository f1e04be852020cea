package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

/**
 * AppMapBtcNameFormatter formats a fixed textual component name that stands in for
 * the name of the BTC owner.
 */
public class AppMapBtcNameFormatter implements INameFormatter, IOSGiClassPlugin {


    private static final String kName = "AppMapBtcNameFormatter";
    private static final Module kModule = new Module(kName);

    IAgent fAgent;
    
	public AppMapBtcNameFormatter(IAgent agent) {
		fAgent = agent;
	}
	
	/**
	 * Leaves fAgent unset; format does not use it.
	 */
	public AppMapBtcNameFormatter() {
		
	}
	
    /**
     * Returns the fixed component name used in place of the BTC name.
     */
    @Override
    public String INameFormatter_format(String unformattedComponentName, InvocationData data) {
    	// Both arguments are ignored, so every invocation gets the same component name.
    	return "UseBizDefSupportBean"; 
    }



	public Class getPluginClass() {
		return AppMapBtcNameFormatter.class;
	}

	public String getName() {
		return AppMapBtcNameFormatter.class.getName();
	}


}
