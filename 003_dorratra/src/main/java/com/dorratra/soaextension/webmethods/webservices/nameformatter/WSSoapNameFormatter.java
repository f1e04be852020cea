/*
 * Builds metric names and blame keys for server-side SOAP calls from the web service namespace and
 * operation of the current invocation. Both the name format method and getKey first look for the
 * two values in the invocation data. When either value is missing, they read both by reflection
 * from the first body element of the SOAP request held in the first invocation parameter. They
 * then store both values back into the invocation data, so later formatters and tracers for the
 * same call reuse them. "{namespace}" and "{operationname}" in a name are replaced with
 * resource-safe forms of the values.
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

import java.util.Iterator;

public class WSSoapNameFormatter implements ICacheableBlameKeyNameFormatter
{
	/**
	 * Agent handed to WMUtils.handleError when formatting fails; it plays no other part here.
	 */
	private final IAgent fAgent;

	public WSSoapNameFormatter(IAgent agent)
	{
		this.fAgent = agent;
	}
	protected IAgent getAgent()
	{
		return this.fAgent;
	}

	/**
	 * Returns the name with its placeholders replaced. If an exception occurs partway, the catch
	 * reports it and the name is returned as far as it was built, which may mean one placeholder
	 * is replaced and the other is not.
	 */
	public String INameFormatter_format(String name, InvocationData data)
	 {
	    try
	    {

	    	WMUtils.getLogger().debug("Entered nameformatter::WSSoapNameFormatter");
	    	String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
	    	String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
	    	// A single missing value triggers a full re-read. Both keys are then overwritten,
	    	// including one that was already present.
	    	if(wsname == null || operation == null)
	    	{
	    		String [] wsnames = getWSNames(data);
	    		wsname = wsnames[0];
	    		operation = wsnames[1];
	    		WMUtils.getLogger().debug( "WSSoapNameFormatter Server::WebService Namespace:" + wsname);
	    		WMUtils.getLogger().debug( "WSSoapNameFormatter Server::WebService Operation:" + operation);
	    		data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
	    		data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
	    	}

	      // Each placeholder is handled on its own, so a name with neither placeholder comes back
	      // unchanged. Only the local copies are made resource safe; the values cached in the
	      // invocation data stay raw.
	      if (name.indexOf("{namespace}", 0) >= 0) 
	      {
	    	  wsname = WMUtils.formatToBeResourceSafe(wsname);
	    	  name = StringUtils.replace(name, "{namespace}", wsname);
	      }

	      if (name.indexOf("{operationname}", 0) >= 0) 
	      {
	    	  operation = WMUtils.formatToBeResourceSafe(operation);
	    	  name = StringUtils.replace(name, "{operationname}", operation);
	      }
	    }
	    catch(Exception e)
	    {
	    	WMUtils.handleError( this.getAgent(),  "ERROR_IN_NAMEFORMATTER", e);
	    	WMUtils.getLogger().debug("Error in WSSoapNameFormatter::"+e.getMessage());
	    }
	    return name;
	 }
	/**
	 * Fetches "soapRequestData" from the first invocation parameter through the values emulator,
	 * then calls getSOAPBody and examineAllBodyElements reflectively. The namespace URI and local
	 * name of the first body element become the result; any other elements are ignored. The
	 * returned array always holds two non-null entries, {namespace, operation}.
	 */
	private String [] getWSNames(InvocationData data)
	{
		String wsname=null;
		String operation=null;
		try
		{
			Object idataObj = data.getInvocationParameterAsObject(0);
			Object args[] = { idataObj, "soapRequestData" };
			Object soapReq = WMUtils.invokeGetOnValuesEmulator(args);

			Object bodyObj = WMUtils.invokeMethodOnObject(soapReq, "getSOAPBody");
			Iterator bodyElems = null;

			if(bodyObj != null)
			{
				bodyElems =  (Iterator)WMUtils.invokeMethodOnObject(bodyObj, "examineAllBodyElements");
			}

			if (bodyElems != null && bodyElems.hasNext() )
			{
				Object elem = bodyElems.next();
				wsname = (String)WMUtils.invokeMethodOnObject( elem, "getNamespaceURI");
				operation = (String)WMUtils.invokeMethodOnObject( elem, "getLocalName");
			}
			else
			{
				WMUtils.getLogger().debug("WSSoapNameFormatter::No body elements exist");
			}
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed, so the fallback names below still apply.
			WMUtils.getLogger().error( e.getMessage());
		}
		// Null and empty values are treated alike. For example, a body with no elements yields
		// {"UnknownService", "UnknownOperation"}.
		if( wsname == null || wsname.equals(""))
	      {
		  wsname = "UnknownService";

	      }
	    if( operation == null || operation.equals("") )
	      {
		  operation = "UnknownOperation";

	      }
	    return new String [] {wsname,operation};
	}

    public Object getObjectKey(IModuleFeedbackChannel feedbackChannel,
            int tracerIndex, InvocationData data) 
	{
		// No object key is produced; the string-named key from getKey is the only key this
		// formatter supplies.
		return null;
	}

    /**
     * Resolves and caches namespace and operation the same way as the name format method. It then
     * returns a blame component, or null after sending the error message to the feedback channel.
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
            String name, InvocationData data) 
	{
    	  String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
    	  String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
    	    	if(wsname == null || operation == null)
    	    	{
    	    		String [] wsnames = getWSNames(data);
    	    		wsname = wsnames[0];
    	    		operation = wsnames[1];
    	    		data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
    	    		data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
    	    	}

	      try
	      {
	          // Key segments in order: the formatted name, "WebServices", "Server", the namespace,
	          // then the operation.
	          return  ABlameComponent.getArrayInstance(new Object[] {name,"WebServices","Server",wsname,operation});
	      }

	   catch(Exception e) 
	      { feedbackChannel.error(e.getMessage());  return null;}
	}

}
