package com.dorratra.soaextension.tibcobw.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.StringUtils;

/**
 * This class implements the INameFormatter interface to generate the Backend
 * metric name for the specified TIBCO Web Service. The Namespace, WebServiceURI
 * and Operation name are taken from the invocation data or, when not set there,
 * from the overridable getters.
 */
 public class BWGenericFormatter implements INameFormatter, KConstants
{
	/**
	 * Not used by the formatting here; it is only handed out through getAgent.
	 */
	private final IAgent fAgent;

	public BWGenericFormatter(IAgent agent)
	{
		fAgent = agent;
	}

	public IAgent getAgent()
	{
		return fAgent;
	}
	
	public String getWebServiceURI(InvocationData data)
	{
		return "UnknownServiceName";
	}
	public String getOperationName(InvocationData data)
	{
		return "UnknownOperationName";
	}
	
	/**
	 * These are defaults for subclasses to override. A stored value equal to one of these Unknown
	 * strings counts as not set, so the getter is asked again on the next call.
	 */
	public String getNamespace(InvocationData data)
	{
		return "UnknownNamespace";
	}

	/**
	 * Resolves the placeholders in a fixed order: namespace, then servicename, then operationname.
	 * A null name is returned as null. Each value comes from the invocation data when present and
	 * not the matching Unknown string; otherwise it comes from the getter.
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{
		// The name can be null
		String _webServiceURI = null;
		String _operationName = null;
		String _namespace = null;
		// boolean flag to avoid multiple checks to DEBUG flag since it will be
		// the same within this scope of the execution
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		if (name != null)
		{
			if (name.indexOf("{namespace}", 0) >= 0)
			{
				if (data.get("com.dorratra.soaextension.tibcobw.NamespaceKey") == null || 
					data.get("com.dorratra.soaextension.tibcobw.NamespaceKey").equals("UnknownNamespace"))
				{
					// Case in which the tracer did not set the Namespace.
					// Re-extract from invocation data.
					_namespace = getNamespace(data);
					// A null from the getter ends formatting at once. The whole metric name
					// becomes "UnknownNamespace", not a partly filled template.
					if (_namespace == null)
						return "UnknownNamespace";
				}
				else
				{
					// Case in which the tracer is cacheable and is reusing
					// value
					_namespace = (String) data.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
				}
				_namespace = TibcoBWUtils.formatToBeResourceSafe(_namespace);
				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug("Found Namespace: " + _namespace);
				// Storing the resource-safe value lets later calls with the same invocation data
				// reuse it instead of asking the getter again.
				data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", _namespace);
				name = StringUtils.replace(name, "{namespace}", _namespace);
				
			}

			if (name.indexOf("{servicename}", 0) >= 0)
			{
				if (data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey") == null || 
					data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey").equals("UnknownServiceName"))
				{
					// Case in which the tracer did not set the ServiceName.
					// Re-extract from invocation data.
					_webServiceURI = getWebServiceURI(data);
					// Same rule as for the namespace: a null getter result replaces the whole name
					// with "UnknownServiceName".
					if (_webServiceURI == null)
						return "UnknownServiceName";
				}
				else
				{
					// Case in which the tracer is cacheable and is reusing
					// value
					_webServiceURI = (String) data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");
				}
				_webServiceURI = TibcoBWUtils.formatToBeResourceSafe(_webServiceURI);
				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug("Found WebService URI: " + _webServiceURI);
				data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", _webServiceURI);
				name = StringUtils.replace(name, "{servicename}", _webServiceURI);	
			}

			if (name.indexOf("{operationname}", 0) >= 0)
			{
				if (data.get("com.dorratra.soaextension.tibcobw.OperationNameKey") == null || 
					data.get("com.dorratra.soaextension.tibcobw.OperationNameKey").equals("UnknownOperationName"))
				{
					// Case in which the tracer did not set the OperationName.
					// Re-extract from invocation data.
					_operationName = getOperationName(data);
					if (_operationName == null)
						return "UnknownOperationName";
				}
				else
				{
					// Case in which the tracer is cacheable and is reusing
					// value
					_operationName = (String) data.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
				}
				_operationName = TibcoBWUtils.formatToBeResourceSafe(_operationName);
				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug("Found OperationName: " + _operationName);
				data.put("com.dorratra.soaextension.tibcobw.OperationNameKey", _operationName);
				name = StringUtils.replace(name, "{operationname}", _operationName);	
			}
		}
		return name;
	}
}
