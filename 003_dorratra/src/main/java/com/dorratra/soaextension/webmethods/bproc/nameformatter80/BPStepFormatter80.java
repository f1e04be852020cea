/*
 * Turns a resource-name template into a per-step name by replacing {processName} and {sid}, and
 * records the result in BPCache for later tracers. The process id comes from BPCache when one is
 * cached. Otherwise it is read by reflection from the invocation object, either through its "evt"
 * event or through the model-identifier and SID fields that WMUtils locates. getKey uses the same
 * sources, without normalising them, to build the blame key. Any failure while formatting yields
 * UnknownProcess/UnknownStep in the name rather than an exception.
 */
package com.dorratra.soaextension.webmethods.bproc.nameformatter80;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;

public class BPStepFormatter80 implements ICacheableBlameKeyNameFormatter
{
    /**
     * Agent passed to WMUtils.handleError when formatting fails.
     */
    private IAgent fAgent; //Reference to IAgent
    
    public BPStepFormatter80(IAgent abstractagent)
	{
      fAgent = abstractagent; //IAgent reference
	}
    
    /*
	 * Method to format the resource/Agent Name
	 */
    public String INameFormatter_format(String resourceName, InvocationData data)
	{
	 	// Each call first clears BPCache's run-step, intermediate-source and process-complete
	 	// flags, then fills the placeholders. When a process name is already cached, it is kept as
	 	// is and only the step id is read from the invocation object.
	 	String sid = null;
        String modelid = null;
		String modelversion = null;
        Object sdaObj = data.getInvocationObject();
	 	try
	 	{
		    // The flags are reset before any reflection, so they are cleared even if the lookups
		    // below throw.
		    BPCache.setRunStep(false);
			BPCache.setSrcIntermediate(false);
			BPCache.setProcessComplete(false);
		    modelid = BPCache.getProcessName();
            if(modelid != null) 
			{
                sid = WMUtils.getSID(sdaObj);
				WMUtils.getLogger().debug("StepTracer.startTrace() Set Original step ID to"+sid);
				// The raw step id is cached before getStepID strips its prefix or suffix, so both
				// forms are available from BPCache.
				BPCache.setOriStepID(sid);
			 	sid = getStepID(sid);
				sid = StringUtils.replace(sid, ":","_");
			}
            else
			{													
				// Getting sda.evt
				Field evtField = sdaObj.getClass().getDeclaredField("evt");
				evtField.setAccessible(true);
				Object evtObj = evtField.get(sdaObj);
				if (evtObj!= null)
				{
					// Getting the modelId
					Method getModelIdMthd = evtObj.getClass().getMethod("getModelId", new Class[]{});
					modelid = (String) getModelIdMthd.invoke(evtObj, new Object[] {});
					// Model ids use dots for slashes, and the version's colons become underscores
					// before joining, e.g. id "a/b", version "1:0" gives "a.b_1_0".
					modelid = modelid.replaceAll("/", ".");
					// Getting the modelVersion
					Method getModelVsnMthd = evtObj.getClass().getMethod("getModelVersion", new Class[]{});
					modelversion = (String) getModelVsnMthd.invoke(evtObj, new Object[] {});
					modelversion = modelversion.replaceAll(":", "_");
					modelid = modelid.concat("_"); 		
				    modelid = modelid.concat(modelversion); 
				    modelid = modelid.replaceAll(":", "_");
					// Getting SID
					Method getTgtStepIdMthd = evtObj.getClass().getMethod("getTargetStepId", new Class[]{});
					sid = (String) getTgtStepIdMthd.invoke(evtObj, new Object[] {});
					BPCache.setOriStepID(sid);
					sid = getStepID(sid);
					sid = sid.replaceAll(":","_");
				}
				else
				{	
				    // With no event object, the model identifier and SID are reached through the
				    // fields and accessor methods that WMUtils finds on the invocation object,
				    // normalised in the same way as the event branch.
				    Field modelIdenField = WMUtils.getmodelIdentifierFld(sdaObj);
				    Object modelIdenObj = modelIdenField.get(sdaObj);
		            Method method = WMUtils.getModelIdMethod(modelIdenObj);
				    modelid = (String)method.invoke(modelIdenObj,new Object[]{});
				    modelid = StringUtils.replace(modelid,"/",".");
					method = null;
				    method = WMUtils.getModelVersionMethod(modelIdenObj);
				    modelversion = (String)method.invoke(modelIdenObj,new Object[]{});
				    modelversion = StringUtils.replace(modelversion,":","_");
				    modelid = modelid.concat("_");
					modelid = modelid.concat(modelversion);
				    modelid = StringUtils.replace(modelid,":","_");
				    Field sidfield = WMUtils.getSIDFld(sdaObj);
				    sid = (String)sidfield.get(sdaObj); 
					WMUtils.getLogger().debug("StepTracer.startTrace() Set Original step ID to"+sid);
					BPCache.setOriStepID(sid);
				    sid = getStepID(sid);
					sid = StringUtils.replace(sid, ":","_");
				}
			}
           	// quoteReplacement stops '$' or '\' in the model id from being read as group
           	// references by replaceAll.
           	resourceName =  resourceName.replaceAll("\\{processName\\}",Matcher.quoteReplacement(modelid));
           	resourceName = resourceName.replaceAll("\\{sid\\}",sid);
		
            // Both values are stored so the cached branch at the top of this method and getKey can
            // reuse them.
            BPCache.setProcessName(modelid);
			BPCache.setStepId(sid);
			WMUtils.getLogger().debug("StepTracer.startTrace() Set step ID to"+sid);
			WMUtils.getLogger().debug("StepTracer.startTrace() Set Processname to "+modelid);
       
	 	 }
	 	 catch(Throwable e)
	 	 {
		     resourceName =  resourceName.replaceAll("\\{processName\\}","UnknownProcess");
			 resourceName = resourceName.replaceAll("\\{sid\\}","UnknownStep");
		     WMUtils.handleError(fAgent, "ERROR_IN_BP_STEP_FMTR", e);
	 	 }	
			return resourceName;	
    } 
    
    /**
	 * Returns sid from sdaId.
	 * @param stepname step name
	 * @return
	 */
	public static String getStepID(String stepname)
	{	
		// Strips one known prefix or a _Start/_End suffix. "PRETDE_S12" and "PRESUB_S12" give
		// "S12", "POSTTDE_S12" gives "S12", and "S12_Start" gives "S12". The suffix cases cut at
		// the first underscore, so "A_B_End" gives "A". stepname must not be null, or startsWith
		// throws.
		String sid = null;		
		if(stepname.startsWith("PRETDE_")) 	
		{
			sid = stepname.substring(7);
		}
		else if(stepname.startsWith("POSTTDE_"))
		{
			sid = stepname.substring(8);
		}
		else if(stepname.startsWith("PRESUB_"))
		{
			sid = stepname.substring(7);
		}	
		else if(stepname.endsWith("_Start")) 
		{
			sid = stepname.substring(0,stepname.indexOf('_'));
		}
		else if(stepname.endsWith("_End")) 
		{
			sid = stepname.substring(0,stepname.indexOf('_'));
		}		
		else
		{
			sid =stepname ;
		}
		return sid ;
	}
    
    /**
     * Always returns null, so no object key is supplied.
     */
    public Object getObjectKey(IModuleFeedbackChannel feedbackchannel, int flags, InvocationData data)
    {
        return null; 
    }
    
    /**
     * Builds the blame key from the resource name, model id, version and raw step id. Unlike
     * format, it neither strips nor replaces characters, and it writes nothing to BPCache.
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedbackchannel, String resourceName, InvocationData invocationInfo)
    {
       	try
	 	{
	 	String modelid = BPCache.getProcessName();
	 	String modelversion = null;
	 	String sid = null;
	 	Object sdaObj = invocationInfo.getInvocationObject();
	    // With a cached process name, the version stays null in the key array.
	    if (modelid == null)
        {
           Object evtObj = getEventObjFromSDA(sdaObj);
           if (evtObj != null) 
           {
               modelid = getModelIDFromEvent(evtObj);
               modelversion = getModelVersionFromEvent(evtObj);
               sid = getSIDFromEvent(evtObj);
           }
           else {
               modelid = getModelIDFromSDA(sdaObj);
               modelversion = getModelVersionFromSDA(sdaObj);
               sid = getSIDFromSDA(sdaObj);
           }
        }
        else {
            sid = WMUtils.getSID(sdaObj);
        }
          
          Object[] triplet = new Object[]{resourceName, modelid, modelversion, sid};
		// Each helper logs and returns null on failure, so array entries may be null. An exception
		// outside them makes this method return null.
		return ABlameComponent.getArrayInstance(triplet); 
			 	}
	 	catch (Exception e)
	 	{	     
		     WMUtils.getLogger().error(e.getMessage());
		}
		return null;
    }
    
    /**
     * Returns the invocation object's "evt" field value, or null after logging if the field is
     * absent or unreadable, which sends getKey to the SDA-field route.
     */
    private Object getEventObjFromSDA(Object sdaObj) {
        Object evtObj = null;
        // Getting sda.evt
        try {
            Field evtField = sdaObj.getClass().getDeclaredField("evt");
            // setAccessible is needed because a declared field may be non-public.
            evtField.setAccessible(true);
            evtObj = evtField.get(sdaObj);
        } catch (Exception e) {
            WMUtils.getLogger().error(e.getMessage());
        }
        return evtObj;
    }

    /**
     * Calls the event's no-argument getModelId by reflection; returns null after logging if the
     * method is missing or fails.
     */
    private String getModelIDFromEvent(Object evtObj) {
        String modelid = null;
    	try {
        	// Getting the modelId
            Method getModelIdMthd = evtObj.getClass().getMethod("getModelId", new Class[]{});
            modelid = (String) getModelIdMthd.invoke(evtObj, new Object[] {});
    	} catch (Exception e) {
    	    WMUtils.getLogger().error(e.getMessage());
    	}    
        return modelid;
    }

    /**
     * Same pattern for getModelVersion; null on any failure.
     */
    private String getModelVersionFromEvent(Object evtObj) {
        String modelversion = null;
        try {
            // Getting the modelVersion
            Method getModelVsnMthd = evtObj.getClass().getMethod("getModelVersion", new Class[]{});
            modelversion = (String) getModelVsnMthd.invoke(evtObj, new Object[] {});
        } catch (Exception e) {
            WMUtils.getLogger().error(e.getMessage());
        }
        return modelversion;
    }

    /**
     * Same pattern for getTargetStepId, returning the step id unstripped.
     */
    private String getSIDFromEvent(Object evtObj) {
        String sid = null;
    	try {
	        // Getting SID
	        Method getTgtStepIdMthd = evtObj.getClass().getMethod("getTargetStepId", new Class[]{});
	        sid = (String) getTgtStepIdMthd.invoke(evtObj, new Object[] {});
    	} catch (Exception e) {
    	    WMUtils.getLogger().error(e.getMessage());
    	}    
        return sid;
    }
    
    /**
     * Reads the model identifier object through the WMUtils-located field, then calls its model id
     * accessor; null on any failure.
     */
    private String getModelIDFromSDA(Object sdaObj) {
        String modelid = null;
    	try {
            Field modelIdenField = WMUtils.getmodelIdentifierFld(sdaObj);
            Object modelIdenObj = modelIdenField.get(sdaObj);
            Method method = WMUtils.getModelIdMethod(modelIdenObj);
            modelid = (String)method.invoke(modelIdenObj,new Object[]{});
    	} catch (Exception e) {
    	    WMUtils.getLogger().error(e.getMessage());
    	}
        return modelid;
    }
    
    /**
     * Repeats the model identifier lookup to call its version accessor; null on any failure.
     */
    private String getModelVersionFromSDA(Object sdaObj) {
        String modelversion = null;
    	try {
            Field modelIdenField = WMUtils.getmodelIdentifierFld(sdaObj);
            Object modelIdenObj = modelIdenField.get(sdaObj);
            Method method = WMUtils.getModelVersionMethod(modelIdenObj);
            modelversion = (String)method.invoke(modelIdenObj,new Object[]{});
    	} catch (Exception e) {
    	    WMUtils.getLogger().error(e.getMessage());
    	}
        return modelversion;
    }
    
    /**
     * Reads the SID field located by WMUtils; null on any failure.
     */
    private String getSIDFromSDA(Object sdaObj) {
    	String sid = null;
    	try {
            Field sidfield = WMUtils.getSIDFld(sdaObj);
            sid = (String)sidfield.get(sdaObj); 
		} catch (Exception e) {
		    WMUtils.getLogger().error(e.getMessage());
		}
    	return sid;
    }
}
