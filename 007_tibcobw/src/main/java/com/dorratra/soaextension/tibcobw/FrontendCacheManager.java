/*
 * Keeps a process-wide, reference-counted cache of frontend transaction elements keyed by a
 * correlation ID. addFrontend stores the element on the first call for an ID and only raises a
 * count on later calls, keeping the first element. removeFrontend lowers the count and drops the
 * entry when it reaches zero, so each add must be paired with one remove. getFrontend and
 * isFrontendAvailable read without locking, and a separate counter records frontend errors.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class FrontendCacheManager {
	private static final FrontendCacheManager INSTANCE = new FrontendCacheManager();
	private ConcurrentHashMap<String, FrontEndCacheObject> fFrontEndCache = null;
	private final AtomicInteger fErrCount = new AtomicInteger(0);
	
	private FrontendCacheManager (){
		fFrontEndCache = new ConcurrentHashMap<String, FrontEndCacheObject>();
		
	}
	
	public static FrontendCacheManager getInstance() {
        return INSTANCE;
  	}

	// Check if cache contain the frontend Object ID(key)
	public boolean isFrontendAvailable(String correlationID){
		boolean result = false;
		
		// This read is not synchronized, so an entry can be added or removed right after it
		// returns.
		if (fFrontEndCache.containsKey(correlationID)) {
			result = true;
		}
		return result;
	}
	
	//Add frontend transaction element in the cache to track
	public synchronized void addFrontend(String ID, ITransactionElement fFrontEndComponent) {
		
		// A null ID is ignored rather than passed to the map, which rejects null keys.
		if (ID != null) {
			if(!fFrontEndCache.containsKey(ID)) {
				
				FrontEndCacheObject cacheObjprev = null;
				
				// A new entry starts with a count of 1, set in the FrontEndCacheObject
				// constructor.
				cacheObjprev = fFrontEndCache.putIfAbsent(ID, new FrontEndCacheObject(fFrontEndComponent));
				// Another caller added this ID in the meantime, so count this process on the existing entry.
				if (cacheObjprev != null){
					fFrontEndCache.get(ID).incrementProcessCount();
				}
			}
			
			else {
				// Later adds keep the element stored first and ignore the one passed in.
				fFrontEndCache.get(ID).incrementProcessCount();
			}
		}
	}
	
	//Remove the transaction from cache after complete.
	public synchronized void removeFrontend(String ID){
		// Removing a null or unknown ID does nothing, so extra removes cannot push a count below
		// zero.
		if (ID != null) {
			if(fFrontEndCache.containsKey(ID)) {
				
				FrontEndCacheObject cacheObjprev = fFrontEndCache.get(ID);
				try{
					
					// Example: two adds for "abc" give a count of 2; the first remove leaves 1 and
					// keeps the entry, and the second reaches 0 and removes it.
					if (cacheObjprev.decrementProcessCount() == 0){
						fFrontEndCache.remove(ID);
					}
				}
				catch(Exception e){
					//ignore
				}
				
				
			}
		}
	}
	
	// return the frontend transaction element
	public ITransactionElement getFrontend(String ID){
		ITransactionElement resultTxElement = null;
		if (ID != null) {
			if(fFrontEndCache.containsKey(ID)) {
				
				FrontEndCacheObject cacheObjprev = fFrontEndCache.get(ID);
				try{
					if(cacheObjprev != null){
						resultTxElement = cacheObjprev.getFrondEndTxEle();
					}
				}
				catch(Exception e){
					//ignore
				}
			}
			// Null when the ID is not cached.
			return resultTxElement;
		}
		else {
			return null;
		}
	}
	
	public int getFrontendErrorCount() {
		return fErrCount.get();
	}

	public void noteFrontendError() {
		// Atomic and independent of the cache contents, so it needs no lock.
		fErrCount.incrementAndGet();
	}
	
	public int size() {
		return fFrontEndCache.size();
	}
	
	private class FrontEndCacheObject {
		volatile ITransactionElement fFrondEndTxEle;
		/**
		 * Number of adds for this ID not yet matched by removes.
		 */
		AtomicInteger fProcessCount = new AtomicInteger(0);
		
		private FrontEndCacheObject(ITransactionElement frondEndTxEle){
			this.fFrondEndTxEle = frondEndTxEle;
			this.fProcessCount.incrementAndGet();
		}
		
		public void incrementProcessCount(){
			this.fProcessCount.incrementAndGet();
		}
		
		public int decrementProcessCount(){
			return this.fProcessCount.decrementAndGet();
		}
		
		public ITransactionElement getFrondEndTxEle (){
			return this.fFrondEndTxEle;
		}
		
		
		
	}
}
