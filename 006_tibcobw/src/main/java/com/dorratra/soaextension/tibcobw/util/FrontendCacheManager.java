/*
 * Tracks one transaction element per correlation id in a process-wide, reference-counted cache
 * that threads may share. Each add for an id raises its count and keeps the first element stored,
 * and each remove lowers it. The entry disappears when the count reaches zero, and lookups return
 * the stored element or null. A separate counter records frontend errors and is independent of the
 * cache.
 */
package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class FrontendCacheManager {
	private static final FrontendCacheManager INSTANCE = new FrontendCacheManager();
	private ConcurrentHashMap<String, FrontEndCacheObject> fFrontEndCache = null;
	private final AtomicInteger fErrCount = new AtomicInteger(0);

	private FrontendCacheManager() {
		fFrontEndCache = new ConcurrentHashMap<String, FrontEndCacheObject>();
	}

	public static FrontendCacheManager getInstance() {
		return INSTANCE;
	}

	public boolean isFrontendAvailable(String correlationID) {
		boolean result = false;
		if (fFrontEndCache.containsKey(correlationID)) {
			return true;
		}
		return result;
	}

	public void addFrontend(String id, ITransactionElement fFrontEndComponent) {
		if (id != null) {
			if (!fFrontEndCache.containsKey(id)) {
				FrontEndCacheObject cacheObjprev = null;
				FrontEndCacheObject value = null;
				value = new FrontEndCacheObject(fFrontEndComponent);
				cacheObjprev = fFrontEndCache.putIfAbsent(id, value);
				if (cacheObjprev != null) {
					// Another thread stored the id between the check and putIfAbsent, so this add
					// counts as one more holder of the existing entry; the new object is dropped.
					fFrontEndCache.merge(id, value, (o, n) -> { o.incrementProcessCount(); return o; });
				}
			} else {
				fFrontEndCache.merge(id, new FrontEndCacheObject(fFrontEndComponent),
						(o, n) -> { o.incrementProcessCount(); return o; });
			}
		}
	}

	public void removeFrontend(String id) {
		if (id != null) {
			if (fFrontEndCache.containsKey(id)) {
				FrontEndCacheObject cacheObjprev = fFrontEndCache.get(id);

				try {
					// Returning null from the function removes the entry atomically. Example: two
					// adds give a count of 2; the first remove leaves 1 and keeps the entry, and
					// the second reaches 0 and deletes it.
					fFrontEndCache.computeIfPresent(id, (k, v) -> v.decrementProcessCount() == 0 ? null : v);
				} catch (Exception e) {
					// Ignore exception
				}
			} else {
				return;
			}
		}
	}

	public ITransactionElement getFrontend(String id) {
		if (id != null) {
			if (fFrontEndCache.containsKey(id)) {
				FrontEndCacheObject cacheObjprev = fFrontEndCache.get(id);
				try {
					if (cacheObjprev == null) {
						return null;
					} else {
						return cacheObjprev.getFrondEndTxEle();
					}
				} catch (Exception e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public int getFrontendErrorCount() {
		return fErrCount.get();
	}

	public void noteFrontendError() {
		fErrCount.incrementAndGet();
	}

	public int size() {
		return fFrontEndCache.size();
	}

	private class FrontEndCacheObject {

		volatile ITransactionElement fFrondEndTxEle;

		AtomicInteger fProcessCount = new AtomicInteger(0);

		private FrontEndCacheObject(ITransactionElement frondEndTxEle) {
			this.fFrondEndTxEle = frondEndTxEle;
			// A new entry starts at count 1, standing for the add that created it.
			fProcessCount.incrementAndGet();

		}

		public void incrementProcessCount() {
			fProcessCount.incrementAndGet();

		}

		public int decrementProcessCount() {
			return fProcessCount.decrementAndGet();
		}

		public ITransactionElement getFrondEndTxEle() {
			return fFrondEndTxEle;
		}

	}
}
