/*
 * Builds names for task probes by replacing "{taskname}" in a naming pattern and then passing the
 * result to the process name formatter. The task name is read reflectively from the invoked object
 * through TibcoReflectionCache. It is cached in the InvocationData so later formatting of the same
 * invocation reuses it. getKey uses the same lookup to build a blame component key that holds the
 * pattern name, the task name and the process name.
 */
package com.dorratra.soaextension.tibcobw.Tasks.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.processes.nameformatter.ProcessNameFormatterHC;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * 
 * <p>
 * {taskname} - task name
 * <p>
 *
 */
public class TaskNameFormatterHC extends ProcessNameFormatterHC {
		
	private static final String FORMATTER_NAME = "TaskNameFormatter";
			
	public TaskNameFormatterHC(IAgent agent) {
	     super(agent);		
	}
	
	/**
	 * Returns null when the reflective call fails, logging the cause only when debug is enabled,
	 * so callers must cope with null.
	 */
	public String getTaskName(InvocationData data) {		
		
		String taskname = null;
		
		try {
			Object objTask = data.getInvocationObject();

			taskname = getName(objTask);

		} catch (TibcoPPException e) {	
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(e.getMessage());
		}		
		return taskname;
	}

	private String getName(Object objTask) throws TibcoPPException {
		
		String taskname = null;
		
		try {
			
			// Invokes the cached task name accessor with no arguments; any failure, including a
			// failed cast to String, is rethrown as TibcoPPException tagged with FORMATTER_NAME.
			taskname = (String) TibcoReflectionCache
			.getMTaskGetName(objTask).invoke(objTask,
					KConstants.EMPTY_OBJECT_ARRAY);
		
		} catch (Exception e) {
			throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
		}		
		return taskname;
	}
	
	@Override
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData invocationdata) {
		
		// The task name here may be null, because getKey skips the cache and the "UnKnownTaskName"
		// fallback used by doTaskNaming.
		String taskname = getTaskName(invocationdata);
		String processName = super.getProcessName(invocationdata);
		return ABlameComponent.getArrayInstance(new Object[]{name, taskname, processName});
	}
	
	private String doTaskNaming(InvocationData data, boolean isDebugEnabled){
		
		String taskName = null;
		
		taskName = (String) data.get("com.dorratra.soaextension.tibcobw.TaskNameKey");			        

		// A cached "UnKnownTaskName" counts as absent, so the reflective lookup is tried again.
		if (taskName == null || taskName.equals("UnKnownTaskName")) {
			taskName = (String) getTaskName(data);
		}

		// The fallback name is never written back to the data, so a later call still retries the
		// lookup.
		if (taskName == null) {
			taskName = "UnKnownTaskName";
		}
		else {
			// Only the resource-safe form is logged and cached, so every later hit returns the
			// already formatted name.
			taskName = TibcoBWUtils.formatToBeResourceSafe(taskName);
			
			if (isDebugEnabled)				
				TibcoBWUtils.getLogger().debug(
						"Found TaskName: " + taskName);				            
			
			data.put("com.dorratra.soaextension.tibcobw.TaskNameKey", taskName);
		}
		
		return taskName;
	}
	
	@Override
	public String INameFormatter_format(String name, InvocationData data) {
		
		String taskName = null;
		
	    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
	        
		// Reflection runs only when the pattern contains the token; without it the pattern goes
		// straight to the parent formatter.
		if (name.indexOf("{taskname}", 0) >= 0) {			        
            
			taskName = doTaskNaming(data, isDebugEnabled);
                
			name = StringUtils.replace(name, "{taskname}", taskName);	    				                       
		}
		
        return super.INameFormatter_format(name, data);        	               
    } 	
}
