/*
 * Supplies names and blame keys for webMethods triggers. The trigger name is fetched by
 * reflectively calling getNSName on the invocation object, with UnknownTrigger as the fallback.
 * Formatting swaps it, after service-node conversion, into the {triggername} placeholder. getKey
 * pairs the unconverted trigger name with the given name.
 */
package com.dorratra.soaextension.webmethods.triggers.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class TriggerNameFormatter implements ICacheableBlameKeyNameFormatter 
{
	private IAgent fAgent;
	
	public TriggerNameFormatter(IAgent agt)
	{
		fAgent = agt;
	}

	protected IAgent getAgent()
	{
		return fAgent;
	}

	public String INameFormatter_format(String name, InvocationData data) 
	{		
		try 
		{
			String triggername = null;
			
			// The reflective lookup runs only when the placeholder occurs. A failure before the
			// replace returns the name unchanged.
			if (name.indexOf("{triggername}", 0)>=0)
			{
				triggername = getTriggerName(data);
				triggername = WMUtils.convertToServiceNode(triggername);
			}
			name = StringUtils.replace(name, "{triggername}", triggername);
			WMUtils.getLogger().debug("BrokerTriggerNameFormatter::Trigger name:"+triggername);
		}
		catch(Throwable t)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", t);
		}
		return name;
	}

	public static String getTriggerName(InvocationData data)
	{				
		String triggername = null;
		Object invObj = data.getInvocationObject();
		try
		{
			if (invObj != null)
			{
				Object triggerNSObj = WMUtils.invokeMethodOnObject(invObj, "getNSName"); 
				// A null result from getNSName makes toString throw, and the catch logs that. The
				// name then falls back below.
				triggername = triggerNSObj.toString();
			}
		} 
		catch (Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}
		// For example, an empty namespace name, a null invocation object or any exception each
		// yield UnknownTrigger, so callers never get null.
		if (triggername==null || triggername.length()==0)
			triggername = "UnknownTrigger";
		return triggername;
	}
	
	
	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel,
			int index, InvocationData data) 
	{
		// Always null; the keyed form comes from getKey.
		return null;
	}

	
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
			 String name, InvocationData data) 
	{
		try
		{
			return ABlameComponent.getArrayInstance(new Object[] { name, getTriggerName(data) });
		} 
		catch (Exception e)
		{
			feedbackChannel.error(e.getMessage());
			return null;
		}
	}
}
