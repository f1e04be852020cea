package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**Contains utility methods which help in storing correlation id and 
 * front-end transaction cursor for the client threads
 */


public class TibcoMBBSUtil 
{
	
	/** Method to add the a frontend entry
	 * @param correlationId
	 * @param invocationData
	 */
	public static void addFrontendEntry(String correlationId,InvocationData invocationData)
	{
		FrontendCacheManager cacheMgr = FrontendCacheManager.getInstance();
		// An existing entry is never replaced, so the first frontend recorded for a correlation id
		// is kept. No entry is made when no cursor can be found.
		if(!cacheMgr.isFrontendAvailable(correlationId))
		{
			ITransactionElement frontendTransaction = getLastFrontendCursor(invocationData);
			if(frontendTransaction!=null)
				cacheMgr.addFrontend(correlationId, frontendTransaction);
		}

	}

	/** Method to remove the a frontend entry
	 * @param correlationId
	 */
	public static void removeFrontendEntry(String correlationId)
	{
		FrontendCacheManager cacheMgr = FrontendCacheManager.getInstance();
		cacheMgr.removeFrontend(correlationId);
	}
	
	/** Method to get the previous frontend entry
	 * @param correlationId
	 * @return frontend transaction element
	 */
	public static ITransactionElement getFrontend(String correlationId) {
		FrontendCacheManager cacheMgr = FrontendCacheManager.getInstance();	
		return cacheMgr.getFrontend(correlationId);
	}
	
	/**Method used to create an entry for the new correlation id and remove 
	 * the previous frontend entry
	 * @param correlationId
	 * @param newCorrelationId
	 */
	public static void updateFrontend(String correlationId, String newCorrelationId)
	{
		FrontendCacheManager cacheMgr = FrontendCacheManager.getInstance();	
		// A null or blank id on either side leaves the cache unchanged.
		if (newCorrelationId == null || newCorrelationId.trim().length() == 0)
			return;
		if (correlationId == null || correlationId.trim().length() == 0)
			return;
		// An entry already under the new id takes priority; otherwise the old id's entry is copied
		// across.
		ITransactionElement trxn = cacheMgr.getFrontend(newCorrelationId);
		
		if (trxn == null)
		{
			trxn = cacheMgr.getFrontend(correlationId);
			
			if (trxn != null)
				cacheMgr.addFrontend(newCorrelationId, trxn);
		}
		else
			cacheMgr.addFrontend(newCorrelationId, trxn);
		// Skipped when both ids are equal, since removing would delete the entry just kept;
		// updateFrontend("A","A") leaves A in place.
		if (! correlationId.equals(newCorrelationId))
			cacheMgr.removeFrontend(correlationId);
	}
	
	/** Method to get the last frontend
	 * @param invocationData
	 * @return ITransactionElement for the frontend
	 */
	public static ITransactionElement getLastFrontendCursor(
		InvocationData invocationData)
	{
		// The invocation's own cursor wins. Otherwise the nearest cursor is taken, walking from
		// the top of the virtual stack towards the root.
		if (invocationData.getLastFrontendCursor() != null)
			return invocationData.getLastFrontendCursor();
		
		IStackElement parent = VirtualStack.peek();
		while (parent != null)
		{
			if (parent.getLastFrontendCursor() != null)
				return parent.getLastFrontendCursor();
			parent = parent.getParent();
		}
		return null;
	}
}
