package com.dorratra.soaextension.tibcobw.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This class implements the ICacheableBlameKeyNameFormatter interface to generate the Backend
 * metric name for the specified TIBCO Web Service. The Namespace, WebServiceURI
 * and Operation name are taken from the invocation data or, when not set there,
 * from the overridable getters.
 * 
 * @see com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter
 */
public abstract class BWGenericFormatterHC implements
		ICacheableBlameKeyNameFormatter, KConstants
{
	
	/**
	 * Only exposed through getAgent; the formatting itself does not use it.
	 */
	private final IAgent fAgent;

	public BWGenericFormatterHC(IAgent agent)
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
	 * These are defaults meant to be overridden. Because a stored Unknown string is treated as not
	 * set, returning it makes the next call extract the value again.
	 */
	public String getNamespace(InvocationData data)
	{
		return "UnknownNamespace";
	}
	
	/**
	 * Placeholders are filled in order: namespace, servicename, operationname. A null name is
	 * returned unchanged. A value already in the invocation data is reused unless it is null or
	 * equals its Unknown string; in that case it is extracted again through the getter.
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
					// A null getter result returns "UnknownNamespace" as the entire metric name.
					// Any other placeholders in the template are dropped with it.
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
				// The resource-safe form is written back, so a later call on the same invocation
				// data skips extraction and uses this value.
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
					// Returns "UnknownOperationName" as the whole name. The namespace and service
					// values already stored in the data stay there.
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

	/**
	 * Returns null for every channel, index and invocation data.
	 */
	public Object getObjectKey(IModuleFeedbackChannel channel, int index, InvocationData data)
	{
		return null;
	}
}
