/*
 * Resolves the running process name as ProcessNameFormatter does, but also implements the
 * cacheable blame-key interface. getKey returns the key template paired with the process name and
 * stores that name in the InvocationData, so a later INameFormatter_format call on the same
 * invocation can read it back. Names come from reflective calls on the job, task and workflow
 * objects. Any lookup failure is logged at debug level and leaves the name null.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class ProcessNameFormatterHC implements ICacheableBlameKeyNameFormatter
{
  private static final String FORMATTER_NAME = "ProcessNameFormatter";

  /**
   * Reflectively calls the job's workflow accessor with no arguments and wraps any failure in
   * TibcoPPException.
   */
  private Object getWorkFlow(Object job) throws TibcoPPException {
    Object workflow = null;
    try {
      workflow = TibcoReflectionCache.getKMJobGetWorkflow(job).invoke(job, KConstants.EMPTY_OBJECT_ARRAY);
    }
    catch (Exception e) {
      throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
    }
    return workflow;
  }

  /**
   * Same as getWorkFlow, but reads the workflow from a task object, used for eval and handleError
   * probes.
   */
  private Object getTaskWorkFlow(Object task) throws TibcoPPException {
    Object workflow = null;
    try {
      workflow = TibcoReflectionCache.getMTaskGetWorkflow(task).invoke(task, KConstants.EMPTY_OBJECT_ARRAY);
    }
    catch (Exception e) {
      throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
    }
    return workflow;
  }

  /**
   * The cast to String happens inside the try, so a wrong result type is also reported as
   * TibcoPPException.
   */
  private String getWorkFlowName(Object workflow) throws TibcoPPException {
    String name = null;
    try {
      name = (String)TibcoReflectionCache.getMworkflowGetName(workflow).invoke(workflow, KConstants.EMPTY_OBJECT_ARRAY);
    }
    catch (Exception e) {
      throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
    }
    return name;
  }

  /**
   * The agent argument is not kept; the formatter holds no instance state.
   */
  public ProcessNameFormatterHC(IAgent agent)
  {
  }

  /**
   * addException probes take the instrumented object as the job, other probes take argument 0.
   * eval and handleError instead take the instrumented object as a task and get its workflow. A
   * lookup error is logged at debug level and the method returns null.
   */
  public String getProcessName(InvocationData invocationObject)
  {
    String name = null;
    Object job = null;
    Object task = null;
    Object workflow = null;
    if (invocationObject != null) {
      String probedMethodName = invocationObject.getProbeInformation().getProbeIdentification().getProbeMethodName();
      try {
        if (probedMethodName.equalsIgnoreCase("addException"))
          job = invocationObject.getInvocationObject();
        else {
          job = invocationObject.getInvocationParameterAsObject(0);
        }

        if ((probedMethodName.equalsIgnoreCase("eval")) || (probedMethodName.equalsIgnoreCase("handleError"))) {
          task = invocationObject.getInvocationObject();
          workflow = getTaskWorkFlow(task);
        } else {
          workflow = getWorkFlow(job);
        }
        name = getWorkFlowName(workflow);
      } catch (TibcoPPException e) {
        if (TibcoBWUtils.getLogger().isDebugEnabled())
          TibcoBWUtils.getLogger().debug(e.getMessage()); 
      }
    }
    return name;
  }

  /**
   * An existing stored value other than "UnknownProcessName" is reused. A null from getProcessName
   * returns the placeholder without writing it back, so a later call retries the lookup.
   */
  private String doProcessNaming(InvocationData data)
  {
    String processName = null;

    processName = (String)data.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
    if (((processName == null) || (processName.equals("UnknownProcessName"))) && 
      ((processName = getProcessName(data)) == null))
    {
      return "UnknownProcessName";
    }
    processName = TibcoBWUtils.formatToBeResourceSafe(processName);
    TibcoBWUtils.getLogger().debug("Found ProcessName: " + processName);
    data.put("com.dorratra.soaextension.tibcobw.ProcessNameKey", processName);
    return processName;
  }

  /**
   * Replaces every {processname} with the resolved name; names without the token skip all lookups
   * and come back unchanged.
   */
  public String INameFormatter_format(String name, InvocationData data)
  {
    String processName = null;
    if (name.indexOf("{processname}", 0) >= 0) {
      processName = doProcessNaming(data);
      name = StringUtils.replace(name, "{processname}", processName);
      return name;
    }
    return name;
  }

  /**
   * Returns null for every index, so this formatter supplies no object key.
   */
  public Object getObjectKey(IModuleFeedbackChannel channel, int index, InvocationData invocationData)
  {
    return null;
  }

  /**
   * Stores the raw name, possibly null and not passed through formatToBeResourceSafe, under the
   * same key doProcessNaming reads. A later format call on this invocation then reuses it, unless
   * it is null.
   */
  public IBlameComponent getKey(IModuleFeedbackChannel channel, String keyTemplate, InvocationData invocationData)
  {
    String processName = getProcessName(invocationData);

    invocationData.put("com.dorratra.soaextension.tibcobw.ProcessNameKey", processName);
    return ABlameComponent.getArrayInstance(new Object[] { keyTemplate, processName });
  }
}
