/*
 * Keeps per-thread TN processing values: rule name, document type and name, and the async and
 * activity-error-logging flags. Every get and set builds its key through constructKey, which
 * appends the current cross-process correlation ID and clears the thread's map when that ID
 * changes, so values stored under an earlier correlation are not returned. The boolean getters
 * return false when nothing has been stored.
 */
package com.dorratra.introscope.soa.wm.tn.agent.util;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WmCache {

	private static final String TN_PROC_RULE_NAME = "procrule";
	private static final String TN_DOCUMENT_TYPE = "docclassname";
    private static final String TN_DOCUMENT_NAME = "doctypename";
	private static final String TN_ACTION_ASYNC = "TN_ACTION_ASYNC";
	private static final String TN_LOG_ACTIVITY_ERRORS = "TN_LOG_ACTIVITY_ERRORS";

	/**
	 * Last non-null correlation ID seen on this thread; compared in constructKey to detect a new
	 * correlation.
	 */
	private static final ThreadLocal<String> lastCorId = new ThreadLocal<String>();

	/**
	 * One map per thread; ConcurrentHashMap rejects null values, so passing null to a string
	 * setter throws NullPointerException.
	 */
	private static final ThreadLocal<Map<String, Object>> cache =
			new ThreadLocal<Map<String, Object>>() {
		@Override
		protected synchronized Map<String, Object> initialValue() {
			return new ConcurrentHashMap<String, Object>();
		}
	};

	public static void setRule(String val)
	{
		cache.get().put(constructKey(TN_PROC_RULE_NAME), val);

	}

	public static String getRule()
	{
		return (String)cache.get().get(constructKey(TN_PROC_RULE_NAME));
	}
	
	public static void setDocumentType(String key) {
		cache.get().put(constructKey(TN_DOCUMENT_TYPE), key);
	}
	
	public static String getDocumentType() {
		return (String)cache.get().get(constructKey(TN_DOCUMENT_TYPE));
	}
	
	public static void setDocumentName(String key) {
		cache.get().put(constructKey(TN_DOCUMENT_NAME), key);
	}
	
	public static String getDocumentName() {
		return (String)cache.get().get(constructKey(TN_DOCUMENT_NAME));
	}
	
	public static void setAsyncServiceExec(boolean isAsync) {
		cache.get().put(constructKey(TN_ACTION_ASYNC), isAsync);
	}
	
	/**
	 * Each lookup calls constructKey again; the flag defaults to false when unset.
	 */
	public static boolean isAsyncServiceExec() {
		if(cache.get().get(constructKey(TN_ACTION_ASYNC)) != null) {
			return ((Boolean)cache.get().get(constructKey(TN_ACTION_ASYNC))).booleanValue();
		} else {
			return false; // Consider the sync activity by default
		}
	}
	
	public static void enableActivityErrorLog(boolean enableActivityErrorLog) {
		cache.get().put(constructKey(TN_LOG_ACTIVITY_ERRORS), enableActivityErrorLog);
	}
	
	public static boolean isActivityErrorLoggingEnabled() {
		if(cache.get().get(constructKey(TN_LOG_ACTIVITY_ERRORS)) != null) {
			return ((Boolean)cache.get().get(constructKey(TN_LOG_ACTIVITY_ERRORS))).booleanValue();
		} else {
			return false; // Consider subsequent activity error logging never enabled by default
		}
	}
	
	private static String constructKey(String tnPropertyName)
	{
		String corId = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache().getCorrelationID();
		// A null correlation ID never clears the map, and its keys carry no suffix, so such values
		// persist until a non-null ID arrives.
		if(corId != null && !corId.equals(lastCorId.get())) {
			// A new correlation on this thread: values kept for the earlier one are dropped.
			cache.get().clear();
			lastCorId.set(corId);
		}
		StringBuilder retkey = new StringBuilder(tnPropertyName);
		if(corId != null) {
			// For correlation ID "abc", the rule key becomes "procrule##abc"; with no ID it stays
			// "procrule".
			retkey.append("##").append(corId);
		}
		if(WMUtils.getLogger().isDebugEnabled())
			WMUtils.getLogger().debug("Thread Name ["+Thread.currentThread().getId()+"] Searching for key "+tnPropertyName +" CORID :"+corId +" RETURN VAL "+retkey);

		return retkey.toString();
	}
}
