/*
 * Keeps error messages per thread, keyed by a class name joined with "##" and the current
 * cross-process correlation id. addError appends a message to the list for that key and skips
 * duplicates. getErrors removes and returns the list, so each list can be read only once. A lookup
 * finds the messages only when it runs on the same thread under the same correlation id as the
 * add.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Title: WmTNRoutingBlameStack</p>
 * <p>Description: WmTNRoutingBlameStack contains the TN Error handling mechanism, which keeps per-thread error messages keyed by class and correlation id.</p>
 */
public class WmTNRoutingBlameStack 
{
	/**
	 * Only static members are used, and the private constructor keeps the class from being
	 * instantiated.
	 */
	private WmTNRoutingBlameStack()
	{
	}
	
	private static ThreadLocal bizDocErrors=
		new ThreadLocal()
	{
			//Overriding ThreadLocal.initialValue so that each thread has its own error table.
		    protected synchronized Hashtable initialValue() {
	        	return new Hashtable();
	        }
	}
	;
	public static void addError(String cls, String errorMsg)
	{
		if( (errorMsg==null) || (cls==null) )
		{	
		     return;
		}

		Hashtable<String,Vector<String>> map=(Hashtable)bizDocErrors.get();
		String corId = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache().getCorrelationID();
		// For example, class "Foo" with correlation id "abc" gives the key "Foo##abc", and a null
		// id gives "Foo##null".
		cls = cls + "##" + corId; 

		Vector<String> lstErrors=map.get(cls);
		if(lstErrors==null)
		{
			lstErrors=new Vector<String>();
			map.put(cls,lstErrors);
		}

		if(WMUtils.getLogger().isDebugEnabled())
		{
			WMUtils.getLogger().debug("Thead Name : ["+Thread.currentThread().getId()+"] ADD ERROR for class "+cls +" DOC NAME : "+ WmCache.getDocumentName() +" MAP before --> "+map);
		}
		
		// A message already present under the same key is kept once, because Vector.contains
		// compares with equals.
		if(!lstErrors.contains(errorMsg))
		{
			lstErrors.add(errorMsg);
			if(WMUtils.getLogger().isDebugEnabled())
			{
				WMUtils.getLogger().debug("Thread Name ["+Thread.currentThread().getId()+"] ADDED ERROR for class "+cls+" DOC NAME : "+ WmCache.getDocumentName()+" MAP after is --> "+map);
			}
		}
	}

	public static Vector<String> getErrors(String cls)
	{
		Hashtable<String,Vector<String>> map=(Hashtable)bizDocErrors.get();
		String corId = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache().getCorrelationID();
		String searchKey = cls + "##" + corId; 
	
		if(WMUtils.getLogger().isDebugEnabled())
		{
			WMUtils.getLogger().debug("Thread Name ["+Thread.currentThread().getId()+"] GET ERROR for class "+searchKey+" DOC NAME : "+ WmCache.getDocumentName()+" MAP is --> "+map);
		}
		
		if( (map!=null) && (cls!=null))
		{
			// Using remove rather than get clears the entry, so a second call with the same key
			// returns null.
			return map.remove(searchKey);
		}
		else
		{
			return null;
		}
	}
}
