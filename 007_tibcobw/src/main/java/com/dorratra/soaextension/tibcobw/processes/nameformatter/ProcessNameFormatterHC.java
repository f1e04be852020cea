/*
 * Resolves the workflow name of a probed call both for metric-name formatting and as a key for
 * caching the formatted result. The framework calls getKey, which resolves the raw process name
 * and stores it in the InvocationData under ProcessNameKey. It then returns an array blame
 * component built from the incoming name and that process name. When INameFormatter_format later
 * substitutes "{processname}", doProcessNaming finds the stored value and only makes it
 * resource-safe instead of reflecting again. Name resolution itself works exactly as in
 * ProcessNameFormatter: the job or task comes from the probe target or first argument, and the
 * workflow name is read through TibcoReflectionCache.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import java.lang.reflect.Method;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;



public class ProcessNameFormatterHC implements ICacheableBlameKeyNameFormatter,KConstants {

    /**
     * Shares the label used by ProcessNameFormatter, so exceptions thrown by either class carry
     * the same prefix.
     */
    private static final String FormatterName = "ProcessNameFormatter";

    /**
     * Calls the job's workflow accessor found by TibcoReflectionCache. Any failure is rethrown as
     * TibcoPPException with only the original message.
     */
    private Object getWorkFlow(Object job) throws TibcoPPException {
        Object workflow = null;
        try {
            Method job_getWorkflow = TibcoReflectionCache.getKM_Job_getWorkflow(job);
            workflow = job_getWorkflow.invoke(job, EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoPPException(FormatterName, e.getMessage());
        }


        return workflow;
    }

    /**
     * Task counterpart of getWorkFlow, used for the "eval" and "handleError" probes.
     */
    private Object getTaskWorkFlow(Object task) throws TibcoPPException {
        Object workflow = null;

        try {
            Method job_getWorkflow = TibcoReflectionCache.getM_Task_getWorkflow(task);
            workflow = job_getWorkflow.invoke(task, EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoPPException(FormatterName, e.getMessage());
        }


        return workflow;
    }

    /**
     * A non-String result fails the cast and is wrapped like any other reflective failure.
     */
    private String getWorkFlowName(Object workflow) throws TibcoPPException {
        String name = null;

        try {
            Method workflow_getName = TibcoReflectionCache.getM_Workflow_getName(workflow);
            name = (String)workflow_getName.invoke(workflow, EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoPPException(FormatterName, e.getMessage());
        }
        return name;
    }
    /**
     * Returns null whatever the channel, index or invocation.
     */
    @Override
    public Object getObjectKey(IModuleFeedbackChannel imodulefeedbackchannel, int i,
                               InvocationData invocationdata) {
        return null;
    }

    /**
     * The stored process name is the raw reflected value, not yet made resource-safe, and may be
     * null. doProcessNaming treats a stored null as absent and resolves again. With name "X" and
     * process "P", the key wraps the two-element array {"X", "P"}.
     */
    @Override
    public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String name,
                                  InvocationData invocationdata) {
        String _processName = getProcessName(invocationdata);
        invocationdata.put("com.dorratra.soaextension.tibcobw.ProcessNameKey", _processName);
        return ABlameComponent.getArrayInstance(new Object[] { name, _processName });
    }

    /**
     * The agent argument is ignored; instances carry no state.
     */
    public ProcessNameFormatterHC(IAgent agent) {
    }


    /**
     * Returns null for null input or when a reflective step fails. "addException" probes supply
     * the job as the probed object; other probes pass it as argument 0.
     */
    public String getProcessName(InvocationData invocationObject) {
        String name = null;
        Object job = null;
        Object task = null;
        Object workflow = null;
        String probedMethodName = null;
        if (null != invocationObject) {
            probedMethodName =
                invocationObject.getProbeInformation().getProbeIdentification().getProbeMethodName();
            try {
                // The job is the target only for "addException"; otherwise the first invocation
                // parameter is taken as the job.
                if (probedMethodName.equalsIgnoreCase("addException")) {
                    job = invocationObject.getInvocationObject();
                } else {
                    job = invocationObject.getInvocationParameterAsObject(0);
                }
                // task-level probes resolve the workflow from the task itself
                if (probedMethodName.equalsIgnoreCase("eval") |
                    probedMethodName.equalsIgnoreCase("handleError")) {
                    task = invocationObject.getInvocationObject();
                    workflow = getTaskWorkFlow(task);
                } else {
                    workflow = getWorkFlow(job);
                }
                // Whichever branch ran, the name is read from the resolved workflow object.
                name = getWorkFlowName(workflow);
            }
            catch (TibcoPPException e) {
                // Failures are logged at debug level only, and the caller sees null.
                TibcoBWUtils.getLogger().debug("Unable to resolve ProcessName: " + e.getMessage());
            }
        }
        return name;
    }

    /**
     * Reuses the value stored by getKey or by an earlier format call unless it is null or
     * "UnknownProcessName". The fallback is returned without being stored, so later calls retry
     * the lookup.
     */
    private String doProcessNaming(InvocationData data, boolean isDebugEnabled) {
        String _processName = null;
        
        _processName = (String)data.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
        if (_processName == null || _processName.equals("UnknownProcessName")) {
            _processName = getProcessName(data);
            if (_processName == null){
                return "UnknownProcessName";
            }
        }

        // Also applied to values stored raw by getKey, which is where those values first become
        // resource-safe.
        _processName = TibcoBWUtils.formatToBeResourceSafe(_processName);
        TibcoBWUtils.getLogger().debug("Found ProcessName: " + _processName);
        data.put("com.dorratra.soaextension.tibcobw.ProcessNameKey", _processName);
        return _processName;
    }

    /**
     * Only names containing "{processname}" trigger resolution; any other name is returned as
     * given with no access to the InvocationData.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        String _processName = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        if (name.indexOf("{processname}", 0) >= 0) {
            _processName = doProcessNaming(data, isDebugEnabled);
            name = StringUtils.replace(name, "{processname}", _processName);
            return name;
        } else {
            return name;
        }
    }


}
