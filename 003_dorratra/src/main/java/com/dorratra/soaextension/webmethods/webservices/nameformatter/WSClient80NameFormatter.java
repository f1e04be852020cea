/*
 * Names client-side webMethods web service calls for the descriptor name given by
 * WMUtils.getWsdNameForVersion8x. The operation comes from the wsdOperationName value of the first
 * invocation argument. The namespace comes from the inherited getWsName, given that operation and
 * the descriptor name. Formatting inserts both through the inherited formatName, and getKey builds
 * a WebServices Client blame component.
 */
package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WSClient80NameFormatter extends WSClientNameFormatter
{
	public WSClient80NameFormatter(IAgent agt)
	{
		super(agt);
	}

	public String INameFormatter_format(String name, InvocationData data)
	{
			try 
			{
				String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
				String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
				// This path does not write the cache, so every format call repeats the lookup
				// until getKey has stored values.
				if(wsname == null || operation == null)
				{
					Object idataInt = data.getInvocationParameterAsObject(0);
					
					Object[] objArr = new Object[2];
					objArr[0] = idataInt;
					objArr[1] = "wsdOperationName";
					operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
					objArr[1] = "wsdName";
					String wsdName = WMUtils.getWsdNameForVersion8x();
					wsname = getWsName(data, operation, wsdName);
				}
				// An exception in the lookup skips this call, so the template is returned
				// unformatted.
				name = formatName(wsname,operation,name);
			} 
			catch(Exception e) 
			{
				WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", e);
				WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
			}
		return  name;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
			String name, InvocationData data)
	{
		String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");		
		String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
		// Only getKey fills the cache, so afterwards both methods reuse its resource-safe
		// namespace and raw operation.
		if(wsname == null || operation == null)
		{
			try
			{
				Object idataObj = data.getInvocationParameterAsObject(0);				
				Object[] objArr = new Object[2];
				objArr[0] = idataObj;
				objArr[1] = "wsdOperationName";
				operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
				objArr[1] = "wsdName";
				String wsdName = WMUtils.getWsdNameForVersion8x();
				wsname = getWsName(data, operation, wsdName);

				// The cached namespace is the resource-safe form, and the key below uses the
				// same value.
				wsname = WMUtils.formatToBeResourceSafe(wsname);
				data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
				data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
			}	
			catch(Exception e) 
			{
				// A failure is reported, yet the key below is still built from whatever values
				// were set before it, possibly null.
				WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", e);
				WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
			}			
		}
		try
		{
			return ABlameComponent.getArrayInstance(new Object[] { name, "WebServices", "Client", wsname, operation });
		} 
		catch (Exception e)
		{
			feedbackChannel.error(e.getMessage());
			return null;
		}
	}
	
}
