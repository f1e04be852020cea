package com.dorratra.soaextension.webmethods.triggers.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;

/**
 * 
 *	This class is being used for forming the metric path when Subscription triggers are being traced. 
 * 
 */
public class SubscriptionNameFormatter implements INameFormatter {
    
	/**
	 * Constructor
	 * @param agent
	 */		
	public SubscriptionNameFormatter(IAgent agent){
		// The clamp state is static and shared. Only the first init call reads the configuration.
		TriggerNameFormatterClamp.init(agent);
	}    

	public String INameFormatter_format(String path, InvocationData data) {

		if (path.indexOf("{triggername}",0) >= 0){
			// The trigger's name, as the other trigger tracers read it (never null).
			String triggername = WMUtils.getTriggerName(data);
			// For example, "orders:subscriptionTrigger" becomes "orders". The frontend clamp then
			// sees the converted name, so its set holds converted names.
			triggername = triggername.replace(":subscriptionTrigger", "");
			triggername = WMUtils.convertToServiceNode(triggername);
			triggername = TriggerNameFormatterClamp.clampFETriggers(triggername);
			path = StringUtils.replace(path, "{triggername}", triggername);				    				
		}       
		return path;	
	}

}
