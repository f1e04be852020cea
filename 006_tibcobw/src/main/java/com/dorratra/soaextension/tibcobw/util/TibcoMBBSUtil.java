/*
 * Keeps a process-wide cache, through the FrontendCacheManager singleton, from cross-thread or
 * correlation IDs to the transaction element of the frontend that started the work, so later code
 * can find that frontend by ID. addFrontendEntry stores the element found by
 * getLastFrontendCursor, which tries the invocation data first and then walks the virtual stack.
 * updateFrontend carries an entry over from an old ID to a new one, and removeFrontendEntry drops
 * it once it is no longer needed.
 */
package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

public class TibcoMBBSUtil {
	
	private TibcoMBBSUtil(){
		super();
	}	
	public static void addFrontendEntry(String crossThreadID,InvocationData invocationdata) {
		
		FrontendCacheManager frontendCacheManager = FrontendCacheManager.getInstance();
		// Adds only when the ID has no entry yet, so the first frontend recorded for an ID is kept
		// and later calls leave it alone.
		if (!frontendCacheManager.isFrontendAvailable(crossThreadID)){
			ITransactionElement lastFrontendCursor = getLastFrontendCursor(invocationdata);
	        if (lastFrontendCursor!=null) {      // makes sure frontend actually exists
	        	frontendCacheManager.addFrontend(crossThreadID,lastFrontendCursor);
	        } 
		}		
	}
	
	public static void removeFrontendEntry(String crossThreadID) {
		FrontendCacheManager.getInstance().removeFrontend(crossThreadID);
	}
	
	public static ITransactionElement getFrontend (String correlationID){
		return FrontendCacheManager.getInstance().getFrontend(correlationID);
	}
	
	public static void updateFrontend(String prevCorID,String newCorID){
		
		FrontendCacheManager frontendCache = FrontendCacheManager.getInstance();
		
		// A null or blank new ID, or a null or blank previous ID, leaves the cache unchanged.
		if (newCorID != null && (newCorID.trim().length() != 0)){
			if ( prevCorID!= null && prevCorID.trim().length() != 0) { 
				ITransactionElement newFrontend = frontendCache.getFrontend(newCorID);		        
		        // When the new ID has no entry yet, it inherits the previous ID's frontend; if
		        // neither ID has one, nothing is added.
		        if(newFrontend == null){
		        	ITransactionElement prevFrontend = frontendCache.getFrontend(prevCorID);
		        	if (prevFrontend!=null){
		        		frontendCache.addFrontend(newCorID, prevFrontend);
		        	}
		        }
		        else{
		        	frontendCache.addFrontend(newCorID, newFrontend);
		        }
		        
		        // The previous ID is removed only when it differs from the new one; otherwise the
		        // entry just kept would be deleted.
		        if (!prevCorID.equals(newCorID)){
		            frontendCache.removeFrontend(prevCorID);
		        }	
			}
			
		}	
		
	}
	
	/**
	 * Returns the invocation's own cursor if set, else the first non-null cursor from the top of
	 * the virtual stack up through its parents, else null.
	 */
	public static ITransactionElement getLastFrontendCursor(InvocationData invocationData) {
		if (invocationData.getLastFrontendCursor() != null){ 
			return invocationData.getLastFrontendCursor();
		}
		   
	    IStackElement previous = VirtualStack.peek();
	    while (previous!=null) 
	    {
	       if (previous.getLastFrontendCursor()!=null) return previous.getLastFrontendCursor();
	       previous = previous.getParent();
	    }
	    return null;
	}
	
}
