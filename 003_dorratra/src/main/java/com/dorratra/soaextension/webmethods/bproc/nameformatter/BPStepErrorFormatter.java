/*
 * Fills {processName} and {sid} in a step error resource name. It prefers the process name already
 * cached in BPCache on this thread; otherwise it derives one from the model identifier argument
 * and caches it. The step id is taken only from BPCache, as left there by the step formatter.
 * getKey builds a blame key from the same values.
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

import java.lang.reflect.Method;
import java.util.regex.Matcher;

public class BPStepErrorFormatter implements ICacheableBlameKeyNameFormatter
{
	private IAgent fAgent;

	public BPStepErrorFormatter(IAgent agent)
	{
		fAgent = agent;
	}

	public String INameFormatter_format(String name, InvocationData data)
	{
		String processName = null;
		String sid = null;
		try
		{
			processName = BPCache.getProcessName();
			if(processName == null)
			{
				processName = getProcessName(data);
				// The value is cached before the empty check below, so a null or empty derived
				// name is stored as is, and only the returned name gets UnknownProcess.
				processName = StringUtils.replace(processName, ":", "_");	
				BPCache.setProcessName(processName);
			}
			if(StringUtils.isEmpty(processName))
			{
				processName = "UnknownProcess";
			}

			sid = BPCache.getStepsId();
			if(StringUtils.isEmpty(sid))
			{
				sid = "UnknownStep";
			}

			name = name.replaceAll("\\{processName\\}", Matcher.quoteReplacement(processName));
			name = name.replaceAll("\\{sid\\}", sid);
		}
		catch(Exception e)
		{
			// A failure replaces both tokens with placeholders and reports under this formatter's
			// error key.
			name = name.replaceAll("\\{processName\\}", "UnknownProcess");
			name = name.replaceAll("\\{sid\\}", "UnknownStep");
			WMUtils.handleError(fAgent, "ERROR_IN_BP_STEP_ERR_FMTR", e);
		}

		return name;
	}


	private String getProcessName(InvocationData data)
	{
		String processName = null;
		String modelid = null;
		String modelversion = null;

		try
		{
			// Argument 1 of the probed call is expected to be the model identifier; any reflection
			// failure is logged and the method returns null.
			Object modelIdentifierObj = data.getInvocationParameterAsObject(1);
			Method method = WMUtils.getModelIdMethod(modelIdentifierObj);
			modelid = (String) method.invoke(modelIdentifierObj);
			//turn the '/' separators of the model id into dots
			modelid = StringUtils.replace(modelid, "/", ".");

			method = null;

			method = WMUtils.getModelVersionMethod(modelIdentifierObj);
			modelversion = (String) method.invoke(modelIdentifierObj);
			// Colons in the version become '_', so id "a/b" with version "1:0" gives "a.b_1_0".
			modelversion = StringUtils.replace(modelversion, ":", "_");

			//create processName from model and version
			modelid = modelid.concat("_");
			processName = modelid.concat(modelversion);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return processName;
	}

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int flags, InvocationData data)
	{
		return null;
	}


	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data)
	{
		try
		{
			// No Unknown defaults are applied here; a null step id goes into the key as null.
			String processName = BPCache.getProcessName();
			if(processName == null)
			{
				processName = getProcessName(data);
				BPCache.setProcessName(processName);	
			}

			String stepid = BPCache.getStepsId();

			return ABlameComponent.getArrayInstance( new Object[] {name, processName, stepid} );
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
        	return null;
		}
		
	}

}
