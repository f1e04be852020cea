/*
 * Process-wide singleton that maps correlation IDs to frontend component names, with a reference
 * count per ID. Several processes sharing one ID keep the entry until the last one releases it.
 * addFrontend creates an entry at count 1 or raises the count. removeFrontend lowers it and drops
 * the entry at zero. Reads go through the ConcurrentHashMap without locking, and a separate
 * synchronized counter tallies frontend errors.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiThreadBoundaryCollector {

	private static final MultiThreadBoundaryCollector INSTANCE = new MultiThreadBoundaryCollector();

	private ConcurrentHashMap<String, FrontEndCacheObject> fFrontEndCache = null;

	private int fErrCount;

	private MultiThreadBoundaryCollector() {
		fFrontEndCache = new ConcurrentHashMap<String, FrontEndCacheObject>();
		fErrCount = 0;
	}

	public static MultiThreadBoundaryCollector getCollector() {
		return INSTANCE;
	}

	/**
	 * checks if the Map contains the Frontend Key 
	 * 
	 * @param correlationID
	 * @return a boolean value true if the FrontEnd exists
	 * in the Map else false
	 */
	public boolean isFrontendAvailable(String correlationID) {
		boolean result = false;

		if (fFrontEndCache.containsKey(correlationID)) {
			result = true;

		}

		return (result);
	}

	/**
	 * Inserts or updates the map
	 * 
	 * @param id
	 * @param frontendComponent
	 * 
	 */
	public synchronized void addFrontend(String id, String frontendComponent) {
		// A null ID is ignored, because ConcurrentHashMap rejects null keys.
		if (id != null) {
			// An existing ID keeps its first component and only gains count. addFrontend("c1","A")
			// then addFrontend("c1","B") leaves "A" with count 2.
			if (!fFrontEndCache.containsKey(id)) {
				FrontEndCacheObject cacheObjprev = null;
				FrontEndCacheObject value = null;
				value = new FrontEndCacheObject(frontendComponent);
				cacheObjprev = fFrontEndCache.putIfAbsent(id, value);
				if (cacheObjprev != null)
					fFrontEndCache.get(id).incrementProcessCount();
			} else
				fFrontEndCache.get(id).incrementProcessCount();
		}
	}

	public synchronized void removeFrontend(String id) {
		if (id != null && fFrontEndCache.containsKey(id)) {
			FrontEndCacheObject cacheObjprev = fFrontEndCache.get(id);
			try {
				// After two adds, the first remove leaves count 1 and the entry stays. The second
				// remove reaches 0 and deletes it.
				if (cacheObjprev.decrementProcessCount() == 0) {
					fFrontEndCache.remove(id);
				}
			} catch (Exception e) {
			}
		}
	}
	

	/**
	 * This method is unsynchronized, so an entry can vanish between containsKey and get. get then
	 * returns null, which the check below handles.
	 */
	public String getFrontend(String id) {
		if (id != null && fFrontEndCache.containsKey(id)) {
			FrontEndCacheObject cacheObjprev = fFrontEndCache.get(id);
			try {
				if (cacheObjprev == null)
					return null;
				return cacheObjprev.getFrondEnd();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public synchronized int getFrontendErrorCount() {
		return fErrCount;
	}

	/**
	 * This counter is kept apart from the cache and is never reset here.
	 */
	public synchronized void noteFrontendError() {
		fErrCount++;
	}
	
	public int size() {
		return fFrontEndCache.size();
	}
	
	

	/**
	 * Construction sets the count to 1, so a fresh entry stands for its first registration.
	 */
	private class FrontEndCacheObject {		


		String fFrondEnd;
		AtomicInteger fProcessCount = new AtomicInteger(
				0);

		public FrontEndCacheObject(String frondEnd) {
			super();
			this.fFrondEnd = frondEnd;
			fProcessCount.incrementAndGet();
		}

		public void incrementProcessCount() {
			this.fProcessCount.incrementAndGet();
		}

		public int decrementProcessCount() {
			return this.fProcessCount.decrementAndGet();
		}

		public String getFrondEnd() {
			return fFrondEnd;
		}

		public void setFrondEnd(String frondEnd) {
			this.fFrondEnd = frondEnd;
		}

	}

}
