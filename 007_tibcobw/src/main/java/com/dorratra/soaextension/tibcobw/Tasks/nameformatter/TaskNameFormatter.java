/*
 * Builds metric names for task invocations by filling a "{taskname}" placeholder, then hands the
 * name to the process-level formatter it extends for the remaining placeholders.
 * INameFormatter_format calls doTaskNaming, which first looks in the InvocationData map under the
 * task-name key. Only when nothing usable is stored there does it fall back to getTaskName's
 * reflective call on the invocation object. A resolved name is made resource-safe and written back
 * under that key, so later formatting of the same invocation reuses it.
 */
package com.dorratra.soaextension.tibcobw.Tasks.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.processes.nameformatter.ProcessNameFormatter;
import com.dorratra.util.StringUtils;

public class TaskNameFormatter extends ProcessNameFormatter {
	private static final String FormatterName = "TaskNameFormatter";
	

	public TaskNameFormatter(IAgent agent) {
		super(agent);
		
	}

	
    /**
     * Invokes the cached name method of the traced task object reflectively; any failure is
     * wrapped in TibcoPPException and then caught, so the caller sees null instead of an
     * exception.
     */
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
	  
	   
	 private String doTaskNaming(InvocationData data,boolean isDebugEnabled) {
		 
		 String _TaskName = null;
		 
		 
		 _TaskName = (String)data.get("com.dorratra.soaextension.tibcobw.TaskNameKey");
		 
		 // A stored "UnKnownTaskName" is treated like a missing entry, so resolution is retried;
		 // if the retry still fails, that marker is returned without being stored.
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
		 
	        if (name.indexOf("{taskname}", 0) >= 0)
	        {
	        	_TaskName = doTaskNaming(data, isDebugEnabled);
	        	
	        	name = StringUtils.replace(name, "{taskname}", _TaskName);
	        }
	  
	     
	        return super.INameFormatter_format(name, data);
	    }
	
}
