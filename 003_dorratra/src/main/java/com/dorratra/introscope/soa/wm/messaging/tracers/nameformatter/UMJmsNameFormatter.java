/*
 * Builds metric names and blame keys for a traced JMS message by reading two string properties
 * from the message passed as the first invocation argument. The format method and getKey both go
 * through the same two lookup helpers. Each helper stores what it reads in the InvocationData, so
 * whichever method runs first makes the reflective call and the other reads the stored value.
 * Reflection errors are logged to the agent's module feedback and leave the name or key
 * unresolved.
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

import java.lang.reflect.InvocationTargetException;

/**
 * Name formatter that fills in the {destination} and {jmsdestinationtype} placeholders
 * from the string properties of the traced JMS message.
 */

public class UMJmsNameFormatter implements ICacheableBlameKeyNameFormatter {

	/**
	 * The agent is used only to reach its module feedback channel for error and debug logging.
	 */
	private IAgent fAgent;
    private final Module module = new Module("UMJmsNameFormatter");

    public UMJmsNameFormatter(IAgent agent) {
        this.fAgent = agent;
    }

    public String INameFormatter_format(String name, InvocationData data) {
        String destName = "Unknown";
        String destType = "Unknown";
        try {
            // If this call throws, the catch below runs before the type lookup. The returned name
            // then keeps both placeholders unchanged.
            destName = getDestinationName(data);
            if (destName != null) {
                // A null destination leaves the {destination} text in place rather than inserting
                // "null".
                name = StringUtils.replace(name, "{destination}", destName);
            }
            destType = getDestinationType(data);
            if (destType != null) {
                name = StringUtils.replace(name, "{jmsdestinationtype}", destType);
            }
        } catch (Exception error) {
            this.fAgent.IAgent_getModuleFeedback().error(this.module, "Error formatting name in UMJmsNameFormatter: " + error.getMessage());
            this.fAgent.IAgent_getModuleFeedback().debug(this.module, error.getMessage(), error);
        }
        // The debug check avoids building the concatenated message when debug output is off.
        if (this.fAgent.IAgent_getModuleFeedback().isDebugEnabled(this.module)) {
        	this.fAgent.IAgent_getModuleFeedback().debug(this.module, "UMJmsNameFormatter Final formatted string in JMS name formatter " + name);
        }
        return name;
    }

    private String getDestinationName(InvocationData data) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    	String destName = null;
        // A stored null is not treated as cached. If the property is missing, every call repeats
        // the reflective lookup. UMNameFormatter writes the same key.
        if (data.get("UMJmsDestinationName") != null) {
            return (String) data.get("UMJmsDestinationName");
        } 
        Object msg = data.getInvocationParameterAsObject(0);
        // The call is made reflectively with a single String parameter. A message class without
        // getStringProperty(String) throws NoSuchMethodException, which the callers catch.
        destName = (String) ReflectionUtils.invokeMethodOnObject(msg,"getStringProperty",new Class[] {String.class},new Object[] {"CA_APM_UM_DESTINATION_NAME"});
        if (this.fAgent.IAgent_getModuleFeedback().isDebugEnabled(this.module)) {
            this.fAgent.IAgent_getModuleFeedback().debug(this.module, "UMJmsNameFormatter destination value : " + destName);
        }
        // Stores the value for later calls on the same invocation, so getKey and format share one
        // lookup.
        data.put("UMJmsDestinationName", destName);
        return destName;
    }
    
    private String getDestinationType(InvocationData data) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    	String destType = null;
        if (data.get("UMJmsDestinationType") != null) {
            return (String) data.get("UMJmsDestinationType");
        } 
        Object msg = data.getInvocationParameterAsObject(0);
        // This works like getDestinationName but reads the type property under its own cache key,
        // and it logs nothing at debug level.
        destType = (String) ReflectionUtils.invokeMethodOnObject(msg,"getStringProperty",new Class[] {String.class},new Object[] {"CA_APM_UM_DESTINATION_TYPE"});
        data.put("UMJmsDestinationType", destType);
        return destType;
    }

    /**
     * Both values must resolve. For example, destination "Q1" and type "T" give an array key of
     * {"Q1", "T"}, while a null for either gives no key.
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data) {
        try {
            String destName = getDestinationName(data);
            String destType = getDestinationType(data);
            if (destName == null || destType == null) {
                return null;
            }
            return ABlameComponent.getArrayInstance(new Object[] {destName, destType });
            
        } catch (Exception error) {
            this.fAgent.IAgent_getModuleFeedback().error(this.module, "Error in getKey of UMJmsNameFormatter: " + error.getMessage());
            this.fAgent.IAgent_getModuleFeedback().debug(this.module, error.getMessage(), error);
        }

        return null;
    }

    public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData data) {
        // The index is ignored, and the message object itself is returned for every index.
        return data.getInvocationParameterAsObject(0);
    }
}
