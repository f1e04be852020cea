/*
 * Names a business process resource by deriving "modelId_version" through reflection from the
 * model identifier argument of the probed call. The result is memoized in the InvocationData under
 * "processname" and "processname-url", so repeated calls on the same invocation reuse it. Both
 * format and getKey publish the derived process name to BPCache. The step and service formatters
 * then pick it up for later resources on the same thread.
 */
package com.dorratra.soaextension.webmethods.bproc.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class BPFormatter implements ICacheableBlameKeyNameFormatter
{
	public BPFormatter(IAgent agent) {}


	public String INameFormatter_format(String name, InvocationData data)
	{
		try
        {
            // The incoming name is discarded and this fixed template is used instead.
            name = "WebMethods|Business Processes|{processName}";
            WMUtils.getLogger().debug("START:BPFormatter::name:" + name);

            // Holds the fully formatted resource name from an earlier call on this invocation, so
            // when it is present it becomes the result directly.
            String processName = (String) data.get("processname-url");
            if ( processName == null )
            {
                processName = getProcessName(data);
                // Only this path passes the name through formatToBeResourceSafe; getKey stores the
                // raw derived name.
                processName = KConstants.formatToBeResourceSafe(processName);

                if (name.indexOf("{processName}") != -1)
                    name = StringUtils.replace(name, "{processName}", processName);

                data.put("processname", processName);
                data.put("processname-url", name);

                WMUtils.getLogger().debug("END:BPFormatter::name:" + name);

                BPCache.setProcessName(processName);
            }
            else
            {
                name = processName;
            }
        }
        catch (Exception e)
        {
            WMUtils.getLogger().debug(e);
        }
		return name;
	}	
	
	/**
	 * Shared by all instances and overwritten on every getProcessName call, so these fields act as
	 * scratch storage rather than as a cache.
	 */
	private static Method mthGetModelId = null;
	private static Method mthGetModelVersion = null;

	private String getProcessName( InvocationData data)
    {

        String processName = null;

        try
        {
            Object objModelID = data.getInvocationParameterAsObject(1);
            mthGetModelId = WMUtils.getModelIdMethod(objModelID);
            mthGetModelVersion = WMUtils.getModelVersionMethod(objModelID);
            String strModelId = (String) mthGetModelId.invoke(objModelID);
            String strModelVersion = (String) mthGetModelVersion.invoke(objModelID);
            // Slashes become dots and the version is appended after '_', so model id "a/b" with
            // version "3" gives "a.b_3". Any reflection failure is logged and the method returns
            // null.
            strModelId = StringUtils.replace(strModelId, "/", ".");
            processName = strModelId + '_' + strModelVersion;
        }
        catch (Exception e)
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
			// When format has already run on this invocation, this value is the full resource name
			// rather than the bare process name, and it goes into the key unchanged.
			String processName = (String) data.get("processname-url");
			if(processName == null)
			{
				processName = getProcessName(data);
				if(name.indexOf("{processName}") != -1)
					name = StringUtils.replace(name, "{processName}", processName);

				data.put("processname", processName);
				data.put("processname-url", name);
				BPCache.setProcessName(processName);
			}
			return ABlameComponent.getArrayInstance( new Object[] {name, processName} );
		}
		catch( Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
			feedbackChannel.error(e.getMessage());
			return null;
		}

	}

}
