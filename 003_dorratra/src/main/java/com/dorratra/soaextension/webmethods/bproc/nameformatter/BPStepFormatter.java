/*
 * Runs at the start of a process step. It resets the per-step BPCache flags, determines the
 * process name and step id, and writes both to BPCache so that later service and error resources
 * on the same thread can be named with them. The process name comes from the cache when present.
 * Otherwise it is read by reflection, either from the invocation object's "evt" field through
 * event getters or, when that field is null, from its model identifier field. The raw step id is
 * saved as the original step id before getStepID strips its prefix or suffix.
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;

public class BPStepFormatter implements ICacheableBlameKeyNameFormatter
{
	private IAgent fAgent;

	public BPStepFormatter(IAgent agent)
	{
		fAgent = agent;
	}


	public String INameFormatter_format(String resourceName, InvocationData data)
	{
		String sid = null;
		String modelid = null;
		String modelversion = null;
		Object sdaObj = data.getInvocationObject();

		try
		{
			// These flags are reset to false on every step entry, so values set during a previous
			// step on this thread do not carry over.
			BPCache.setRunStep(false);
			BPCache.setSrcIntermediate(false);
			BPCache.setProcessComplete(false);
	
			// 1. Retrieve the Process name
			modelid = BPCache.getProcessName();
	
			//process name already known, only the step id is needed
			if(modelid != null)
			{
				// Only the step id is read here; the process name already in the cache is reused
				// unchanged.
				sid = getSID(sdaObj);			
				WMUtils.getLogger().debug("StepTracer.startTrace() Set Original step ID to" + sid);
				// The unstripped id is kept as the original, so "PRETDE_7" is stored here while
				// sid becomes "7".
				BPCache.setOriStepID(sid);
				sid = getStepID(sid);
				sid = StringUtils.replace(sid, ":", "_");				
			}
			else
			{
				// need to gather model id and model version here
				Object evtObj = getEventObjFromSDA(sdaObj);
	
				// On the event path, model id "x/y", version "1:2" and target step "PRETDE_7" give
				// process "x.y_1_2" and step "7". A null getter result makes the following string
				// call throw, and the catch below turns that into placeholders.
				if(evtObj != null)
				{				
					modelid = getModelIDFromEvent(evtObj);
					modelid = modelid.replaceAll("/", ".");
	
					modelversion = getModelVersionFromEvent(evtObj);
					modelversion = modelversion.replaceAll(":", "_");
	
					modelid = modelid.concat("_");
					modelid = modelid.concat(modelversion);
					modelid = modelid.replaceAll(":", "_");

					sid = getSIDFromEvent(evtObj);
					BPCache.setOriStepID(sid);
					sid = getStepID(sid);
					sid = StringUtils.replace(sid, ":", "_");
				}
				else
				{		
					// Retrieve the Process name and version
					modelid = getModelIDFromSDA(sdaObj);
					modelid = StringUtils.replace(modelid, "/", ".");
					modelversion = getModelVersionFromSDA(sdaObj);
					modelversion = StringUtils.replace(modelversion, ":", "_");
					modelid = modelid.concat("_");
					modelid = modelid.concat(modelversion);
					modelid = StringUtils.replace(modelid, ":", "_");
	
					sid = getSIDFromSDA(sdaObj);
					WMUtils.getLogger().debug("StepTracer.startTrace() Set Original step ID to" + sid);
					BPCache.setOriStepID(sid);				
					sid = getStepID(sid);
					sid = StringUtils.replace(sid, ":", "_");
				}
			}
	
			// quoteReplacement makes any '$' or '\' in the process name be inserted literally.
			resourceName = resourceName.replaceAll("\\{processName\\}", Matcher.quoteReplacement(modelid));
			resourceName = resourceName.replaceAll("\\{sid\\}", sid);
	
			// Both values are written even when the name was already cached, so the other
			// formatters always see the values from this step.
			BPCache.setProcessName(modelid);
			BPCache.setStepId(sid);
	
			WMUtils.getLogger().debug("StepTracer.startTrace() Set step ID to" + sid);
			WMUtils.getLogger().debug("StepTracer.startTrace() Set Processname to " + modelid);
		}
		catch(Throwable t)
		{
			// Any failure, including a null model id, version or step id, yields placeholder
			// tokens and a report under this formatter's error key. Cache writes made before the
			// failure remain.
			resourceName = resourceName.replaceAll("\\{processName\\}", "UnknownProcess");
			resourceName = resourceName.replaceAll("\\{sid\\}", "UnknownStep");
			WMUtils.handleError(fAgent, "ERROR_IN_BP_STEP_FMTR", t);			
		}
		return resourceName;
	}

    /**
     * The checks run in order and the first match wins: "PRETDE_5", "POSTTDE_5" and "PRESUB_5"
     * each give "5", and "12_Start" gives "12". In the suffix cases the cut is at the first
     * underscore, so "a_b_End" gives "a". A null name throws NullPointerException.
     */
    public static String getStepID(String stepname)
    {
    	String sid = null;
        //strip the PRETDE_/POSTTDE_/PRESUB_ prefixes and the _Start/_End suffixes to get the step id
        if(stepname.startsWith("PRETDE_"))
            sid = stepname.substring(7);
        else
        if(stepname.startsWith("POSTTDE_"))
            sid = stepname.substring(8);
        else
        if(stepname.startsWith("PRESUB_"))
            sid = stepname.substring(7);
        else
        if(stepname.endsWith("_Start"))
            sid = stepname.substring(0, stepname.indexOf('_'));
        else
        if(stepname.endsWith("_End"))
            sid = stepname.substring(0, stepname.indexOf('_'));
        else
        	sid = stepname;
		return sid;
    }


	// private methods to process data from the event

	private Object getEventObjFromSDA(Object sdaObj)
	{
		Object evtObj = null;

		try
		{
			// getDeclaredField looks only at the runtime class, so a field declared in a
			// superclass is not found. In that case the failure is logged and null is returned,
			// which sends callers to the model identifier path.
			Field evtField = sdaObj.getClass().getDeclaredField("evt");
			evtField.setAccessible(true);
			evtObj = evtField.get(sdaObj);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return evtObj;
	}


	/**
	 * Performs the same read as getSIDFromSDA and is used when the process name is already cached.
	 */
	private String getSID(Object sdaObj)
	{
		String sid = null;

		try
		{
			Field sidfield = WMUtils.getSIDFld(sdaObj);
			sid = (String) sidfield.get(sdaObj);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return sid;
	}

	/**
	 * The event getters are public methods found with getMethod; each helper logs a failure and
	 * returns null.
	 */
	private String getModelIDFromEvent(Object evtObj)
	{
		String modelid = null;
		try
		{
			Method getModelIdMthd = evtObj.getClass().getMethod("getModelId");
			modelid = (String) getModelIdMthd.invoke(evtObj);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return modelid;
	}


	private String getModelVersionFromEvent(Object evtObj)
	{
		String modelversion = null;
		try
		{
			Method getModelVsnMthd = evtObj.getClass().getMethod("getModelVersion");
			modelversion = (String) getModelVsnMthd.invoke(evtObj);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return modelversion;
	}

	private String getSIDFromEvent(Object evtObj)
	{
		String sid = null;

		try
		{
			Method getTgtStepIdMthd = evtObj.getClass().getMethod("getTargetStepId");
			sid = (String) getTgtStepIdMthd.invoke(evtObj);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return sid;
	}


	//Private method to retrieve data from SDA

	private String getModelIDFromSDA(Object sdaObj)
	{
		String modelid = null;

		try
		{
			// The model identifier object is read from a field located by WMUtils, and then its id
			// getter is invoked.
			Field modelIdenField = WMUtils.getmodelIdentifierFld(sdaObj);
			Object modelIdenObj = modelIdenField.get(sdaObj);
			Method method = WMUtils.getModelIdMethod(modelIdenObj);
			modelid = (String) method.invoke(modelIdenObj);
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
		}

		return modelid;
	}

	private String getModelVersionFromSDA(Object sdaObj)
	{
		String modelversion = null;

		try
		{
			Field modelIdenField = WMUtils.getmodelIdentifierFld(sdaObj);
			Object modelIdenObj = modelIdenField.get(sdaObj);
			Method method = WMUtils.getModelVersionMethod(modelIdenObj);
			modelversion = (String) method.invoke(modelIdenObj);
		}
		catch(Exception e)
		{
		    WMUtils.getLogger().error(e.getMessage());
		}

		return modelversion;
	}

	private String getSIDFromSDA(Object sdaObj)
	{
	    String sid = null;

	    try
	    {
			Field sidfield = WMUtils.getSIDFld(sdaObj);
			sid = (String) sidfield.get(sdaObj);
	    }
	    catch(Exception e)
	    {
			WMUtils.getLogger().error(e.getMessage());
	    }

	    return sid;
    }

	// Implementation of ICacheableBlameKeyNameFormatter
	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int flags, InvocationData data)
	{
		return null;
	}

	/**
	 * Mirrors format's choice of source but returns raw values: the model id keeps its slashes,
	 * the version is null when the process name was cached, and the step id is not stripped.
	 * Unlike format, it never writes to BPCache.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data)
	{
		try
		{
			String modelid = BPCache.getProcessName();
			String modelversion = null;
			String sid = null;
			Object sdaObj = data.getInvocationObject();

			if(modelid == null)
			{
				// need to gather model id and model version here
				Object evtObj = getEventObjFromSDA(sdaObj);
	
				if(evtObj != null)
				{				
					modelid = getModelIDFromEvent(evtObj);
					modelversion = getModelVersionFromEvent(evtObj);
					sid = getSIDFromEvent(evtObj);
				}
				else
				{		
					// Retrieve the Process name and version
					modelid = getModelIDFromSDA(sdaObj);
					modelversion = getModelVersionFromSDA(sdaObj);
					sid = getSIDFromSDA(sdaObj);
				}
			}
			else
			{
				sid = getSID(sdaObj);
			}
	
			return ABlameComponent.getArrayInstance(new Object[] {name, modelid, modelversion, sid});
		}
		catch(Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
            return null;
		}
	}

}
