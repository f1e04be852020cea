/*
 * Extends the process formatter with subprocess naming for the {subprocessname} token and for
 * blame keys. For a callProcess probe the subprocess name is argument 0. Otherwise the
 * instrumented object is a call activity and argument 0 its process context, and getName chooses
 * between a custom-process field read and a TibcoReflectionCache helper by the activity's class
 * name. Subprocess names are stored under their own InvocationData key, and formatting then passes
 * to the superclass so {processname} is also filled in.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SubprocessNameFormatter extends ProcessNameFormatterHC
{
  private static final String FORMATTER_NAME = "SubprocessNameFormatter: ";
  private static final String THREAD_NAME = "ThreadName: ";
 
  public SubprocessNameFormatter(IAgent agent)
  {
    super(agent);
	
  }

  /**
   * Any exception, including a failed String cast of argument 0 or a reflective error from
   * getName, is logged at error level and turns into a null result.
   */
  public String getSubProcessName(InvocationData data)
  {
    try
    {
      String invokedMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
      if(invokedMethodname.equalsIgnoreCase("callProcess"))
      {
      	Object name = data.getInvocationParameterAsObject(0);
      	if(name != null) {
    		return (String) name;
      	}
      	else {
      		return null;
      	}	
      }
      else
      {
      	// Outside callProcess, the instrumented object is taken as the call activity and argument
      	// 0 as the process context passed to the lookup helper.
      	Object objCallActivity = data.getInvocationObject();
      	Object processContext = data.getInvocationParameterAsObject(0);
      	String name = getName(objCallActivity, processContext);
      	if (TibcoBWUtils.getLogger().isDebugEnabled()) {
      		TibcoBWUtils.getLogger().debug(THREAD_NAME + Thread.currentThread().getName() +": "+ FORMATTER_NAME +
      				"getSubProcessName(): name: " + name + 
				", objCallActivity: " + objCallActivity +
      				", processContext: " + processContext);
      	}
	  	return name;
      }
    }
    catch (Exception e)
    {
      TibcoBWUtils.getLogger().error(e.getMessage());
    }
    return null;
  }

  /**
   * The class-name test is a substring match, so any activity class whose name contains
   * "CallCustomProcessActivity" reads the process name from a field. All other activities go
   * through getTWprocessname with the process context.
   */
  private String getName(Object objCallActivity, Object processContext)
    throws TibcoPPException
  {
    if(objCallActivity.getClass().getName().contains("CallCustomProcessActivity")) 
    {
    	if (TibcoBWUtils.getLogger().isDebugEnabled()) {
    		TibcoBWUtils.getLogger().debug(THREAD_NAME +  Thread.currentThread().getName() + ": calling getcustomprocessname");
    	}
    	return getcustomprocessname(objCallActivity);
    }
    if (TibcoBWUtils.getLogger().isDebugEnabled()) {
		TibcoBWUtils.getLogger().debug(THREAD_NAME +  Thread.currentThread().getName() + ": calling getTWprocessname");
	}
    return getTWprocessname(objCallActivity,processContext);
  }

  /**
   * Reads a field of the activity located by TibcoReflectionCache, not a method result; failures,
   * including a non-String value, become TibcoPPException.
   */
  private String getcustomprocessname(Object objCallActivity)
    throws TibcoPPException
  {
    String processName = null;
    try
    {
      processName = (String)TibcoReflectionCache.getFCallCustomProcessActivityProcessName(objCallActivity).get(objCallActivity);
    }
    catch (Exception e)
    {
      throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
    }
    return processName;
  }

  private String getTWprocessname(Object objCallActivity, Object processContext)
    throws TibcoPPException
  {
    String processName = null;
    try
    {
      processName = TibcoReflectionCache.getFCallProcessActivityProcessName(objCallActivity, processContext);
    }
    catch (Exception e)
    {
      throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
    }
    return processName;
  }

  /**
   * The placeholder here is spelled "UnKnownSubprocessName". A stored value equal to it triggers a
   * new lookup, and a failed lookup returns it without storing it.
   */
  private String dosubProcessNaming(InvocationData data)
  {
    String subProcessName = null;
    subProcessName = (String)data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
    if ((subProcessName == null) || (subProcessName.equals("UnKnownSubprocessName"))) {
      if ((subProcessName = getSubProcessName(data)) == null) {
        return "UnKnownSubprocessName";
      }
    }
    subProcessName = TibcoBWUtils.formatToBeResourceSafe(subProcessName);
    TibcoBWUtils.getLogger().debug("Found Subprocess Name: " + subProcessName);
    data.put("com.dorratra.soaextension.tibcobw.SubprocessNameKey", subProcessName);
    return subProcessName;
  }

  /**
   * The subprocess token is replaced first and then super handles {processname}, so
   * "{processname}/{subprocessname}" resolves both parts. The second pass does the same when no
   * subprocess token is present.
   */
  @Override
  public String INameFormatter_format(String name, InvocationData data)
  {
    String processName = null;
    if (name.indexOf("{subprocessname}", 0) >= 0) {
      processName = dosubProcessNaming(data);
      name = StringUtils.replace(name, "{subprocessname}", processName);
    }
    return super.INameFormatter_format(name, data);
  }

  /**
   * Pairs the template with the subprocess name, not the process name, and unlike the superclass
   * stores nothing in the InvocationData.
   */
  @Override
  public IBlameComponent getKey(IModuleFeedbackChannel channel, String keyTemplate, InvocationData invocationData)
  {
	
    return ABlameComponent.getArrayInstance(new Object[] { keyTemplate, getSubProcessName(invocationData) });
  }
}
