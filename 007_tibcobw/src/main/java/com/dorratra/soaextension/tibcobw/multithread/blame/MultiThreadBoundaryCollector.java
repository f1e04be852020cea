/*
 * Single process-wide table mapping correlation ids to front-end component names, with a reference
 * count per entry, plus a synchronized error counter. addFrontend creates an entry with count 1 or
 * raises an existing count; removeFrontend lowers it and drops the entry at zero, so each add
 * needs a matching remove. Writes are synchronized; the reads rely on the ConcurrentHashMap alone.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiThreadBoundaryCollector {

	private static final MultiThreadBoundaryCollector INSTANCE = new MultiThreadBoundaryCollector();

	private ConcurrentHashMap<String, FrontEndCacheObject> fFrontEndCache = null;

	private int fErrCount;	

	private MultiThreadBoundaryCollector(){
		fFrontEndCache = new  ConcurrentHashMap<String, MultiThreadBoundaryCollector.FrontEndCacheObject>();
		fErrCount = 0;
	}

	public  static MultiThreadBoundaryCollector getCollector(){		
		return INSTANCE;
	}

	public boolean isFrontendAvailable(String correlationID){
		boolean result=false;
		
		if (fFrontEndCache.containsKey(correlationID))
			return true;
		
		return result;
	}
	

	/**
	 * Null ids are ignored. For an existing id the stored component is kept and the new name is
	 * discarded; only the count rises.
	 */
	public synchronized void addFrontend(String ID,String frontendComponent){
		if(ID != null){
			if(!fFrontEndCache.containsKey(ID)){
				FrontEndCacheObject cacheObjprev=null;
				// If putIfAbsent finds an entry already present, that entry's count is raised
				// instead.
				cacheObjprev=fFrontEndCache.putIfAbsent(ID,new FrontEndCacheObject(frontendComponent));
				if(cacheObjprev != null){
					fFrontEndCache.get(ID).incrementProcessCount();
				}
			}else{
				fFrontEndCache.get(ID).incrementProcessCount();
			}


		}

	}

	public synchronized void removeFrontend(String ID){
		if( ID != null && fFrontEndCache.containsKey(ID)){
			FrontEndCacheObject cacheObjprev=fFrontEndCache.get(ID);
			try{
				// Example: an id added twice has count 2; the first remove leaves 1, the second
				// removes the entry.
				if(cacheObjprev.decrementProcessCount() == 0){
					fFrontEndCache.remove(ID);
				}
			}catch(Exception ex){
				//Do nothing
			}
		}

	}

	public String getFrontend(String ID){
		// The entry can be removed between containsKey and get, which is why a null entry is
		// checked below.
		if(ID != null && fFrontEndCache.containsKey(ID)){
			FrontEndCacheObject cacheObjprev=fFrontEndCache.get(ID);
			try{
				if(cacheObjprev == null)
					return null;
				else
					return cacheObjprev.getFrondEnd();	

			}catch(Exception ex){
				return null;
			}
		}
		return null;
	}

	public synchronized int getFrontendErrorCount(){
		return fErrCount;
	}

	public synchronized void noteFrontendError(){
		this.fErrCount++;		
	}	

	private class FrontEndCacheObject {
		String fFrondEnd;
		/**
		 * Starts at 0, and the constructor raises it to 1 for the first registration.
		 */
		AtomicInteger fProcessCount=new AtomicInteger(0);

		public FrontEndCacheObject(String frondEnd) {
			super();
			fFrondEnd = frondEnd;
			fProcessCount.incrementAndGet();
		}

		public void incrementProcessCount(){
			fProcessCount.incrementAndGet();
		}

		public int decrementProcessCount(){
			return fProcessCount.decrementAndGet();
		}

		public String getFrondEnd() {
			return fFrondEnd;
		}
		public void setFrondEnd(String frondEnd) {
			fFrondEnd = frondEnd;
		}
	}

	public int size() {
		return fFrontEndCache.size();
	}
}
