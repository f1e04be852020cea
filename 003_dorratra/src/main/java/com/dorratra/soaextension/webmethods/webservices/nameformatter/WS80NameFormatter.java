/*
 * Names server-side webMethods web service calls by target namespace and operation. Both values
 * are cached in the InvocationData under the NamespaceKey and OperationNameKey entries. When
 * either is missing, the web service descriptor and the SOAP action are read reflectively from the
 * invocation object, and process resolves the pair and stores it back. INameFormatter_format then
 * hands the name to the inherited formatName, and getKey builds a blame component of name,
 * WebServices, Server, namespace and operation. Both entry points share the same lookup, so
 * whichever runs first fills the cache for the other.
 */
package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WS80NameFormatter extends WSNameFormatter
{
	public WS80NameFormatter(IAgent agt)
	{
		super(agt);
	}

	public String INameFormatter_format(String name, InvocationData data)
	{
		try
		{
			String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");		
			String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
			// A SOAP action cached earlier under kSoapAction spares the reflective field and
			// protocol-state reads below.
			String soapactionObj = (String)data.get(KConstants.kSoapAction);
			
			if(wsname == null || operation == null)
			{
					// only if we have not retrieved the values we do this
				Object wsdObj = null;
	
				Object wsImplObject = data.getInvocationObject();
				Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
				wsdObj = wsdObjectField.get(wsImplObject);
	
				if(soapactionObj == null)
				{
						// only if not already retrieved is this retrieved
					Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
					soapactionObj = (String)soapActionField.get(wsImplObject);
						// fall back to the protocol state when the field holds no soap action
					if(soapactionObj==null)
					{
						soapactionObj = WMUtils.getSoapActionFromProtocolState(wsImplObject);
					}
				}

				// process returns its results only through data, because Java passes its string
				// parameters by value. The locals logged next still hold the values read from the
				// cache above.
				process(wsdObj, soapactionObj, wsname, operation, data);
				WMUtils.getLogger().debug("WSNameFormatter Server::WebService Namespace:"+wsname);
				WMUtils.getLogger().debug("WSNameFormatter Server::WebService Operation:"+operation);
			}
			// This runs on every successful call, whether or not the lookup above was needed. An
			// exception anywhere before it returns the name unchanged.
			name = formatName(name, data);
		}
		catch(Exception e)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", e);
			WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
		}
        return name;

	}

	protected void process(Object wsdObj, Object soapactionObj, String wsname, String operation, InvocationData data) throws Exception
	{
		// With no descriptor or no SOAP action, nothing is resolved, and the incoming namespace
		// and operation, possibly null, are stored as they are.
		if(wsdObj!=null && soapactionObj!=null)
		{

			Class[] clArr = new Class[1];
			clArr[0] = String.class;
			Object[] obArr = new Object[1];
			obArr[0] = soapactionObj;
			
			// The SOAP action string is the single argument to both the descriptor's binder lookup
			// and findOperationName on the binder.
			Method binderMethod = WMUtils.getFindBinderonWSD(wsdObj, clArr);					
			Object binderObj = binderMethod.invoke(wsdObj, obArr);
			
			Method targetNSMethod = WMUtils.getTargetNSonWSD(wsdObj);					
			wsname = (String)targetNSMethod.invoke(wsdObj);
			
			// Without a binder, the namespace is still taken from the descriptor, but the
			// operation keeps its incoming value.
			if(binderObj!= null)
			{
				operation = (String)WMUtils.invokeDeclaredMethodOnObject(binderObj, "findOperationName", clArr, obArr);			
			}

		}
		WMUtils.getLogger().debug("WSNameFormatter Server::WebService Namespace:"+wsname);
		WMUtils.getLogger().debug("WSNameFormatter Server::WebService Operation:"+operation);
		
		data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
		data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);	
	}
	
	
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data)
    {

		String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");		
		String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");		
		String soapactionObj = (String)data.get(KConstants.kSoapAction);
		
		if(wsname == null || operation == null)
		{
			try
			{
				// only if we have not retrieved the values we do this
				Object wsdObj = null;
	
				Object wsImplObject = data.getInvocationObject();
				Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
				wsdObj = wsdObjectField.get(wsImplObject);
	
				if(soapactionObj == null)
				{
						// only if not already retrieved is this retrieved
					Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
					soapactionObj = (String)soapActionField.get(wsImplObject);
						// fall back to the protocol state when the field holds no soap action
					if(soapactionObj==null)
					{
						soapactionObj = WMUtils.getSoapActionFromProtocolState(wsImplObject);
					}
				}
				process(wsdObj, soapactionObj, wsname, operation, data);
				// These are re-read from data because process cannot change the locals.
				wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
				operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
				WMUtils.getLogger().debug("WSNameFormatter Server::WebService Namespace:"+wsname);
				WMUtils.getLogger().debug("WSNameFormatter Server::WebService Operation:"+operation);
			}
			catch(Exception e)
			{
				// A failed lookup is reported but is not fatal. The key below is still built with
				// whatever namespace and operation are known, possibly null.
				WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", e);
				WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
			}
		}
		try
		{
			return ABlameComponent.getArrayInstance(new Object[] { name, "WebServices", "Server", wsname, operation });
		} 
		catch (Exception e) 
		{
			feedbackChannel.error(e.getMessage());
			return null;
		}
    }
}
