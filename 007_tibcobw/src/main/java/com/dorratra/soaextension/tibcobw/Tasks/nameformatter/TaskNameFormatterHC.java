/*
 * Applies the same task-name placeholder handling as the plain formatter, on top of
 * ProcessNameFormatterHC, and adds a blame key made of the metric name, task name and process
 * name. INameFormatter_format replaces "{taskname}" through doTaskNaming. That method prefers the
 * name cached in the InvocationData under the task-name key and falls back to reflection through
 * getTaskName. It then makes the result resource-safe and caches it before the superclass formats
 * the rest.
 */
package com.dorratra.soaextension.tibcobw.Tasks.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.processes.nameformatter.ProcessNameFormatterHC;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class TaskNameFormatterHC extends ProcessNameFormatterHC{

	 private static final String FormatterName = "TaskNameFormatter";
	    

	    public TaskNameFormatterHC(IAgent agent) {
	        super(agent);            
	    }
 
	
	   public String getTaskName(InvocationData data){
	  
		 String taskname =null;
		 try   	
		 {
							
			Object objTask = data.getInvocationObject();
			
			try{
				taskname = (String) TibcoReflectionCache.getM_Task_getName(objTask).invoke(objTask, EMPTY_OBJECT_ARRAY);
			}
			catch(Exception e){
				throw new TibcoPPException(FormatterName,e.getMessage());
			}
			 		
		 }catch(TibcoPPException e)
		 {
		 }
			 
		 return taskname;
	   }
		 
	   
	   /**
	    * The key uses the raw reflective task name, which is neither taken from the cache nor made
	    * resource-safe, and is null when the lookup fails; for name "N", task "T" and process "P"
	    * the key is built from the array {N, T, P}.
	    */
	   @Override
    public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String name, InvocationData invocationdata)
    {
        String taskname = getTaskName(invocationdata);
        String processName=super.getProcessName(invocationdata);
        return ABlameComponent.getArrayInstance(new Object[] {
             name, taskname,processName
       });
    }

	private String doTaskNaming(InvocationData data,
			boolean isDebugEnabled) {
		 
		 String _TaskName = null;
		 
		 
		 _TaskName = (String)data.get("com.dorratra.soaextension.tibcobw.TaskNameKey");
		 
		 // Retries resolution when the stored value is missing or is the "UnKnownTaskName" marker;
		 // a failed retry returns the marker without caching it.
		 if(_TaskName == null || _TaskName.equals("UnKnownTaskName"))
		 {
			 
	       
			_TaskName = getTaskName(data);
	       
			 if (_TaskName==null)	{
				 return "UnKnownTaskName";	 
			 }
				 
		 }
		 
		 _TaskName = TibcoBWUtils.formatToBeResourceSafe(_TaskName);
		 
		// Log the found Task name
		 
		 if(isDebugEnabled){
			 TibcoBWUtils.getLogger().debug("Found TaskName: " + _TaskName);
		 }
		//Save the Task name in to data Map 
		data.put("com.dorratra.soaextension.tibcobw.TaskNameKey",_TaskName);
		 
		 return _TaskName;
		 	
	}
	
	public String INameFormatter_format(String name, InvocationData data)
	    {
		 
		 String _TaskName = null;

		 boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		 
	        // For example, "Tasks|{taskname}" with a resolved, resource-safe task name of "Send"
	        // becomes "Tasks|Send" before the superclass fills any remaining placeholders.
	        if (name.indexOf("{taskname}", 0) >= 0)
	        {
	        	_TaskName = doTaskNaming(data, isDebugEnabled);
	        	
	        	name = StringUtils.replace(name, "{taskname}", _TaskName);
	        }
	  
	     
	        return super.INameFormatter_format(name, data);
	    }
}
