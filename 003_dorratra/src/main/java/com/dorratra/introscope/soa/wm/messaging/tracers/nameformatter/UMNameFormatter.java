/*
 * Resolves a destination name by calling getName on the traced object. The name fills the
 * {destination} placeholder and also serves as a one-element blame key. The name is stored in
 * InvocationData under the same key UMJmsNameFormatter uses, so format and getKey share one
 * reflective lookup per invocation. A failed or null lookup leaves the placeholder unchanged and
 * makes getKey return null.
 */
package com.dorratra.introscope.soa.wm.messaging.tracers.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Name formatter that fills in the {destination} placeholder
 * with the name of the traced destination object.
 */

public class UMNameFormatter implements ICacheableBlameKeyNameFormatter {
	
	private IAgent fAgent;
    private final Module module = new Module("UMNameFormatter");

    public UMNameFormatter(IAgent agent) {
        this.fAgent = agent;
    }

    public String INameFormatter_format(String name, InvocationData data) {
    	String destinationName = deriveDestinationName(data);
    	// The name is left unchanged when the placeholder is absent or no destination name was
    	// found. For example, "Queue|{destination}" with destination "A" becomes "Queue|A".
    	if (name.contains("{destination}") && destinationName != null) {
            name = StringUtils.replace(name, "{destination}", destinationName);
        }
    	if (this.fAgent.IAgent_getModuleFeedback().isDebugEnabled(this.module)) {
        	this.fAgent.IAgent_getModuleFeedback().debug(this.module, "UMNameFormatter Name Constructed is " + name);
        } 
        return name;
    }
    
    private String deriveDestinationName(InvocationData data) {
    	String destinationName = null;
    	// A stored null does not count as cached, so a missing name is looked up again on the next
    	// call.
    	if (data.get("UMJmsDestinationName") != null) {
            return (String) data.get("UMJmsDestinationName");
        } 
    	// The destination is the traced object (the invocation target), not an argument.
    	Object destination = data.getInvocationObject();
    	if (destination != null) {
    		try {
    			destinationName = (String) ReflectionUtils.invokeMethodOnObject(destination,"getName",true,this.fAgent.IAgent_getModuleFeedback());
    			// The value is stored only when getName returns without throwing. After a failure,
    			// later calls retry.
    			data.put("UMJmsDestinationName", destinationName);
    			if (this.fAgent.IAgent_getModuleFeedback().isDebugEnabled(this.module)) {
    	        	this.fAgent.IAgent_getModuleFeedback().debug(this.module, "UMNameFormatter , Destination name is " + destinationName);
    	        } 
    		} catch (Exception error) {
    			// The exception is logged here and not rethrown, so callers see null and do not
    			// need their own handling.
    			this.fAgent.IAgent_getModuleFeedback().error(this.module, "Error formatting name in UMNameFormatter: " + error.getMessage());
    			this.fAgent.IAgent_getModuleFeedback().debug(this.module, error.getMessage(), error);
    		}
    	} else if (this.fAgent.IAgent_getModuleFeedback().isDebugEnabled(this.module)) {
        	this.fAgent.IAgent_getModuleFeedback().debug(this.module, "UMNameFormatter Destination is null");
        }
    	return destinationName;
    	
    }

    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data) {
    	String destinationName = deriveDestinationName(data);
        if (destinationName != null) {
            try {
                // The key holds only the destination name, so every invocation on a destination
                // with the same name gets the same key.
                return ABlameComponent.getArrayInstance(new Object[] {destinationName });
            } catch (Exception error) {
                this.fAgent.IAgent_getModuleFeedback().error(this.module, "Error in getKey of UMNameFormatter: " + error.getMessage());
                this.fAgent.IAgent_getModuleFeedback().debug(this.module, error.getMessage(), error);
            }
        }

        return null;
    }

    public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData data) {
        // The index is ignored, and the traced object is returned for every index.
        return data.getInvocationObject();
    }
}
