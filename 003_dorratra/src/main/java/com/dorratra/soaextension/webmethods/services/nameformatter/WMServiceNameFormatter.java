/*
 * Builds display names for traced webMethods services by replacing a {servicename} placeholder in
 * a configured name with the service taken from the traced object, and supplies blame keys for
 * them. Both format entry points lead to ICachedNameFormatter_format, and failures there are
 * reported through WMUtils rather than thrown.
 */
package com.dorratra.soaextension.webmethods.services.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WMServiceNameFormatter implements ICacheableBlameKeyNameFormatter 
{
	private IAgent fAgent;
	

    public WMServiceNameFormatter(IAgent agent)
    {
            fAgent = agent;
    }

    protected IAgent getAgent()
    {
            return fAgent;
    }

    //-----------------------------------
    // Invocation interface methods
    //-----------------------------------

    public final String INameFormatter_format(String name, InvocationData data)
    {
            // The invocation object serves as the sample traced object.
            return ICachedNameFormatter_format(name, data.getInvocationObject());
    }

    public final String ICachedNameFormatter_format(String name, Object sampleTracedObject)
    {
        try
        {
            if (name == null)
                return "UnknownService";

            if (sampleTracedObject != null)
            {
                    // check to see if this friendly name contains the substitution string for the service name
                    if (name.indexOf("{servicename}", 0) >= 0)
                    {
                            String svcname = null;
                            svcname = sampleTracedObject.toString();
                            // The raw toString() text goes through WMUtils.convertToServiceNode,
                            // and a null or empty result falls back to "UnknownService".
                            svcname = WMUtils.convertToServiceNode(svcname);
                            if (svcname == null || svcname.length() == 0) 
                            	svcname = "UnknownService";
                            name = StringUtils.replace(name, "{servicename}",svcname);
                    }
            }
            else
            {
            	// With no traced object, the placeholder, if present, becomes "UnknownService".
            	name = StringUtils.replace(name, "{servicename}",
    			"UnknownService");
            }
        }
        catch (Throwable bomb)
        {
                // On failure the name is returned as it stood before the failing step.
                WMUtils.handleError(getAgent(), "ERROR_IN_SERVICE_NAME", bomb);
        }
        return name;
    }

    //-------------------------------------------
    // ICacheableBlameKeyNameFormatter interface methods
    //-------------------------------------------

    public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData invocationdata)
    {
        // No object key is supplied.
        return null;
    }

    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data)
    {
        try
        {
                // The key pairs the formatted name with the invocation object's text; a null
                // invocation object throws a NullPointerException here, which goes to the feedback
                // channel, and null is returned.
                return ABlameComponent.getArrayInstance(new Object[] {name, data.getInvocationObject().toString()});
        }
        catch (Exception e)
        {
                feedbackChannel.error(e.getMessage());
                return null;
        }
    }

}
