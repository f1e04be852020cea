/*
 * Builds a service resource name by filling {processName}, {sid} and {svcname} in a template. The
 * process and step come from BPCache values set earlier on the same thread by the process and step
 * formatters. The service name comes from an invocation argument chosen by which probed method
 * fired. getKey combines the same three values with the name into a blame key, and getObjectKey
 * returns null.
 */
package com.dorratra.soaextension.webmethods.bproc.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.regex.Matcher;

public class BPFServiceFormatter implements ICacheableBlameKeyNameFormatter
{
	private IAgent fAgent;
    private final static String kProbeMethod_invokeWrapper = "invokeWrapper";
    private final static String kProbeMethod_handleServiceError = "handleServiceError";

	public BPFServiceFormatter(IAgent agent)
	{
		 fAgent = agent; 
	}
	
	public String INameFormatter_format(String name, InvocationData data)
	{
		String svcname = null;
		String processName = null;
		String sid = null;
		try
		{
			// Resolved by getServiceName; the result is null when the probed method is neither
			// invokeWrapper nor handleServiceError.
			svcname = getServiceName(data);
			
			processName = BPCache.getProcessName();
			if(StringUtils.isEmpty(processName))
			{
				processName = "UnknownProcess";
			}
	
			sid = BPCache.getStepsId();
			if(StringUtils.isEmpty(sid))
			{
				sid = "UnknownStep";
			}
			// Colons in the service name become '|', so "pkg:svc" becomes "pkg|svc".
			svcname = StringUtils.replace(svcname, ":", "|");
			name = name.replaceAll("\\{processName\\}",Matcher.quoteReplacement(processName));
			name = name.replaceAll("\\{sid\\}",sid);
			name = name.replaceAll("\\{svcname\\}", svcname );
		}
		catch( Throwable t)
		{
			// Any failure, including one during lookup, falls back to Unknown placeholders for all
			// three tokens and reports through WMUtils.handleError under this formatter's error
			// key.
			name = name.replaceAll("\\{processName\\}","UnknownProcess");
			name = name.replaceAll("\\{sid\\}","UnknownStep");
			name = name.replaceAll("\\{svcname\\}", "UnknownService" );		
			WMUtils.handleError( fAgent, "ERROR_IN_BP_FS_FMTR", t );
		}		
		return name;
	}
	
    private String getServiceName(InvocationData data)
    {
        String svcname = null;
        
        String strProbeMethodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();                
		// invokeWrapper carries the service name as argument 0, while handleServiceError carries
		// it as argument 2.
		if( strProbeMethodName.equals(kProbeMethod_invokeWrapper))
		{
			svcname = (String)data.getInvocationParameterAsObject(0);
		}
		else if( strProbeMethodName.equals(kProbeMethod_handleServiceError ))
		{
		    svcname = (String)data.getInvocationParameterAsObject(2);
		}   
        
        return svcname;
    }

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int flags, InvocationData data)
	{
		return null;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data)
	{
		try
		{
			// Unlike format, this applies no Unknown defaults, so null cache values go into the
			// key unchanged.
			return ABlameComponent.getArrayInstance( new Object[] {name, BPCache.getProcessName(), BPCache.getStepsId(),getServiceName(data)} );
		}
		catch( Exception e)
		{
			feedbackChannel.error(e.getMessage());
			return null;
		}
	}

}
