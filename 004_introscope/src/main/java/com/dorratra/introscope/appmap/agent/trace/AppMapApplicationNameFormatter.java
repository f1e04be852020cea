package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.ServletApplicationNameLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * AppMapApplicationNameFormatter formats a textual component name from the servlet
 * application name of the traced invocation.
 */
public class AppMapApplicationNameFormatter implements INameFormatter, IOSGiClassPlugin {


    private static final String kName = "AppMapApplicationNameFormatter";
    private static final Module kModule = new Module(kName);

    IAgent fAgent;

	/**
	 * Leaves fAgent unset. Formatting reads module feedback through fAgent, so it needs the agent
	 * constructor.
	 */
	public AppMapApplicationNameFormatter() {
		
	}
	
    /**
     * Create a servlet application name formatter.
     */
    public AppMapApplicationNameFormatter(IAgent agent) {        
    	fAgent = agent;
    }


    /**
     * Formats a component name for a specified invocation, returning the servlet
     * application name or <code>null</code> if none was found.
     */
    @Override
    public String INameFormatter_format(String unformattedComponentName, InvocationData data) {
    	return newGetComponentName(data);
    }

    protected String newGetComponentName(InvocationData data) {
        String result = null;

        // The loader appends the application name to sb. An empty buffer after executeSafe means
        // no name was found, and null is returned.
        StringBuffer sb = new StringBuffer(256);
        ServletApplicationNameLoader loader = new ServletApplicationNameLoader(
                    getModuleFeedback(), kModule, sb);
		
		loader.executeSafe(data);
		
		if (sb.length() != 0) {
			result = sb.toString();

		}

        if (result == null) {
            return null;
        }
        
        // Interned so that equal component names share one String instance.
        return result.intern();
    }


    private IModuleFeedbackChannel getModuleFeedback() {
        return (IModuleFeedbackChannel) fAgent.IAgent_getModuleFeedback();
    }
    
	public Class getPluginClass() {
		return AppMapApplicationNameFormatter.class;
	}

	public String getName() {
		return AppMapApplicationNameFormatter.class.getName();
	}


}
