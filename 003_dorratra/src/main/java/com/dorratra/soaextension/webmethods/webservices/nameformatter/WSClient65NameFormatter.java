/*
 * Names client-side webMethods web service calls by namespace and operation. The pair is cached in
 * the InvocationData. When either entry is missing, getWSNames reads the first invocation
 * argument, takes its method value, and from that reads the namespaceName and localName strings,
 * substituting UnknownService or UnknownOperation as needed; the result is stored for later calls.
 * INameFormatter_format fills the {namespace} and {operationname} placeholders with resource-safe
 * forms, while getKey builds a WebServices Client blame component from the raw cached values.
 */
package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WSClient65NameFormatter implements ICacheableBlameKeyNameFormatter
{
	private IAgent fAgent;
	
	public WSClient65NameFormatter(IAgent agt)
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
			String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");		
			String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
			if(wsname == null || operation == null)
			{
					// only if we have not retrieved the values we do this
				String [] wsnames = getWSNames(data);
				wsname = wsnames[0];
				operation = wsnames[1];
				WMUtils.getLogger().debug("WSClient65NameFormatter Client::WebService Namespace:"+wsname);
				WMUtils.getLogger().debug("WSClient65NameFormatter Client::WebService Operation:"+operation);
				
				data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
				data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
			}
			// Each placeholder is checked separately, so a template holding only one of them gets
			// only that one replaced. The cached values stay unformatted.
			if (name.indexOf("{namespace}", 0)>=0)
			{
				wsname = WMUtils.formatToBeResourceSafe(wsname);
				name = StringUtils.replace(name, "{namespace}", wsname);
			}
			if (name.indexOf("{operationname}", 0)>=0)
			{
				operation = WMUtils.formatToBeResourceSafe(operation);
				name = StringUtils.replace(name, "{operationname}", operation);
			}
		}
		catch(Exception e)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", e);
			WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
		}
		
		return name;
	}
	
	/**
	 * Any exception is logged, and a null or empty value becomes UnknownService or
	 * UnknownOperation, so both returned entries are non-null and the cache is filled after one
	 * lookup.
	 */
	private String []  getWSNames(InvocationData data)
	{

		String wsname = null;
		String operation = null;
		try 
		{
			Object idataObj = data.getInvocationParameterAsObject(0);
			Class idataClazz = WMUtils.getIDataClass();
			
			Class[] cs = new Class[2];
			cs[0] = idataClazz;
			cs[1] = String.class;

			Object[] objArr = new Object[2];
			objArr[0] = idataObj;
			objArr[1] = "method";
			// The method entry of the first argument holds the namespaceName and localName read
			// next. Each is fetched through the values emulator with an object and key pair.
			Object methodObj = WMUtils.invokeGetOnValuesEmulator(objArr); 

			objArr = new Object[2];
			objArr[0] = methodObj;
			objArr[1] = "namespaceName";
			Object[] objArr1 = new Object[2];
			objArr1[0] = methodObj;
			objArr1[1] = "localName";
						
			wsname = WMUtils.invokeGetStringOnValuesEmulator(objArr);
			operation = WMUtils.invokeGetStringOnValuesEmulator(objArr1);
		} 
		catch(Exception e) 
		{
			WMUtils.getLogger().error(e.getMessage());
		}
		// For example, a namespaceName that is present with an empty localName gives that
		// namespace plus UnknownOperation.
		if(wsname == null || wsname.equals(""))
			wsname = "UnknownService";
		if(operation == null || operation.equals(""))
			operation = "UnknownOperation";
		
		return new String[] { wsname, operation };
	}
	
	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel,
			int index, InvocationData data) 
	{
		return null;
	}

	/**
	 * Looks up and caches exactly as formatting does, so either method may run first.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
			String name, InvocationData data) 
	{
		String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");		
		String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
		if(wsname == null || operation == null)
		{
				// only if we have not retrieved the values we do this
			String [] wsnames = getWSNames(data);
			wsname = wsnames[0];
			operation = wsnames[1];
			data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
			data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
		}
		try 
		{
			// Unlike formatting, the key uses the namespace and operation without resource-safe
			// conversion.
			return ABlameComponent.getArrayInstance(new Object[] { name, "WebServices", "Client", wsname, operation });
		} 
		catch (Exception e)
		{
			feedbackChannel.error(e.getMessage());
			return null;
		}
	}	
}
