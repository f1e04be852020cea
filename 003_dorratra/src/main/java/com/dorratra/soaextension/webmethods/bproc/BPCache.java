/*
 * Keeps per-thread process-tracing state in a HashMap so that formatters running on the same
 * thread can share it. Each thread gets its own map on first access through the ThreadLocal, and
 * every accessor reads or writes that map. Typed setters and getters wrap fixed keys: the boolean
 * getters treat an absent entry as false, and the String and Long getters return null until set.
 * Entries persist on a thread until removed, cleared or overwritten, so state left by one
 * invocation is still visible to the next one on that thread unless clear() is called.
 */
package com.dorratra.soaextension.webmethods.bproc;

import java.util.HashMap;
import java.util.Map;

/**
 * <br>
 * This class store all variables need for the agent in a cache, which the agent can
 * gather later on for further use<br/>
 * <br/>
 *
 */

public class BPCache
{
	public static final String kProcessStart = "BP_Start";
	public final static String kProcessComplete = "BP_complete";
	public final static String kProcessStartTime = "com_dorratra_wm_pid_starttime_proc";
	
	public final static String kIntermediateStep = "com_dorratra_wm_IntermediateStep";
	public final static String kSID = "sid";
	
	public final static String kSrcIntermediate = "srcIntermediate";
	public final static String kOriStepID	= "oriStepID";
	public final static String kSpEnd = "spEnd";	
	public final static String kConcurrent = "false";
	
	public final static String kRunStep = "runStep";
	
	/**key of the Pipeline object*/
	public final static String kPipelineMap = "com_dorratra_wm_pmap";
	
	
	/**
	 * initialValue runs once per thread on that thread's first get(), so each thread works on a
	 * separate map and no map is reached from two threads through this holder.
	 */
	private static ThreadLocal Cache = new ThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return new HashMap();
		}
	};

	/**
	 * Returns this thread's live map rather than a copy, so changes made through it are seen by
	 * every later static accessor on the same thread.
	 */
	public static Map get()
	{
		return (Map) Cache.get();
	}

    public static Object get(Object key)
    {
	    return get().get(key);
    }

    public static Object put(Object key, Object value)
    {
	    return get().put(key, value);
    }

    public static Object remove(Object key)
    {
	    return get().remove(key);
    }

    /**
     * Empties the current thread's map while keeping it bound to the thread, so the next access
     * reuses the same, now empty, map.
     */
    public static void clear()
    {
	    get().clear();
    }
    
    public static void setStepId( String id )
    {
    	put(kSID,id);
    }
    
    public static String getStepsId()
    {
    	return (String) get(kSID);
    }
    

	public static void setProcessComplete( boolean bcompleted )
	{
		put(kProcessComplete, bcompleted);
	}

	/**
	 * An absent key yields false; a stored value that is not a Boolean makes the cast throw
	 * ClassCastException. The other is* getters follow the same pattern.
	 */
	public static boolean isProcessComplete()
	{
		Object proccom;
		if((proccom = get().get(kProcessComplete)) == null)
			return false;
		else
			return (Boolean) proccom;
	}

	public static void setProcessStarted(boolean started)
	{
		put(kProcessStart, started);
	}

	public static boolean isProcessStarted()
	{
		Object proccom;
		if((proccom = get().get(kProcessStart)) == null)
			return false;
		else
			return (Boolean) proccom;
	}

	public static void setProcessStartTime(Long time)
	{
		put(kProcessStartTime, time);
	}

	public static Long getProcessStartTime()
	{
		return (Long) get(kProcessStartTime);
	}
    
	/**
	 * Stored under a literal key rather than a constant; getProcessName returns null until one of
	 * the formatters sets it.
	 */
	public static void setProcessName(String PData )
	{
		put("processName",PData);
	}
	
	public static String getProcessName()
	{
		return (String) get("processName");
	}
    
	public static void setIntermediateStep(boolean interstep )
	{
		put(kIntermediateStep,interstep);
	}
	
	public static boolean isIntermediateStep()
	{
		Object iStep;
		if((iStep = get().get(kIntermediateStep)) == null)
			return false;
		else
			return (Boolean) iStep;
	}
	
	public static void setSrcIntermediate(boolean interstep )
	{
		put(kSrcIntermediate,interstep);
	}
	
	public static boolean isSrcIntermediate()
	{
		Object srcStep;
		if( (srcStep = get().get(kSrcIntermediate)) == null)
			return false;
		else
			return (Boolean) srcStep;
	}
	
	public static boolean isRunStep()
	{
		Object runStep;
		if( (runStep = get().get(kRunStep)) == null)
			return false;
		else
			return (Boolean) runStep;
	}
	
	public static void setRunStep(boolean step)
	{
		put(kRunStep,step);
	}
	
	public static String getOriStepID()
	{
		return (String)get(kOriStepID);
	}
 	
	
	public static void setOriStepID(String oriStepID)
	{
		put(kOriStepID,oriStepID);
	}
	
    public static void setSpEnd( boolean spEnd)
    {
		put(kSpEnd,spEnd);
    }
    
    public static boolean isSpEnd()
    {
    	Object spEnd;
    	if( (spEnd = get().get(kSpEnd)) == null )
    		return false;
    	else
    		return (Boolean) spEnd;
    }
    
    public static void setConcurrent( boolean concurrent)
    {
		put(kConcurrent,concurrent);
    }
    
    public static boolean isConcurrent()
    {
    	Object concurrent;
    	if( (concurrent = get().get(kConcurrent)) == null )
    		return false;
    	else
    		return (Boolean) concurrent;
    }
    
    /**
     * The getter returns Object, so callers must cast back to the map type themselves.
     */
    public static void setPipelineMap( HashMap map )
	{
		put(kPipelineMap,map);
	}
    
    public static Object getPipelineMap()
    {
    	return get(kPipelineMap);
    }
    
    
}
