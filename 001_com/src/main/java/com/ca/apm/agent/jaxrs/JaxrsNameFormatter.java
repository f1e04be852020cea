/*
 * Fills the placeholders in a metric name template with the namespace and operation name held in
 * the invocation data, then turns colons into percent signs. Any failure is reported to the module
 * feedback channel and the name is returned as far as it got. The agent and feedback channel are
 * static, so the latest constructed instance sets them for all.
 */
package com.ca.apm.agent.jaxrs;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class JaxrsNameFormatter  implements INameFormatter
{
	/**
	 * Each constructor call overwrites this and the channel below; the catch block needs a
	 * constructor to have run first.
	 */
	private static IAgent fAgent;
	private static IModuleFeedbackChannel fModuleFeedback;
	private static final Module kModule = new Module("JaxrsWebservices");
	
	public static final String NAMESPACE_NAME_HOLDER = "{namespace}";
	public static final String OPERATION_NAME_HOLDER = "{operationname}";
	public static final String HTTPMETHOD_NAME = "HTTP RESTful Method";

	public JaxrsNameFormatter(IAgent agent)
	{
		fAgent = agent;
		fModuleFeedback = fAgent.IAgent_getModuleFeedback();
	}
	
	
	public String INameFormatter_format(String name,InvocationData data) 
	{
		try {
			String namespace =  (String) data.get("namespace");
			name=StringUtils.replace(name,NAMESPACE_NAME_HOLDER, namespace);

			String operationname =  (String) data.get("operationname");
			name=StringUtils.replace(name,OPERATION_NAME_HOLDER, operationname);

			// replace colons with percent signs
			name = name.replace(':', '%');
		} catch (Exception e) {
			fModuleFeedback.error(kModule, "Cannot format JAX_RS metric name : "
					+ e.getMessage());
			if (fModuleFeedback.isDebugEnabled(kModule)) {
				fModuleFeedback.debug(kModule, "Cannot format JAX_RS metric name : ",
						e);
			}
		}

		
		// After an exception, this holds whatever replacements finished before the failure.
		return name;
        
	}

}
