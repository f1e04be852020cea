/*
 * Keeps one String map per thread for parameters that a later request should carry; a thread's
 * first get yields a new empty map, and reset installs a fresh empty map.
 */
package com.dorratra.soaextension.tibcobw.transport.tracer;

import java.util.HashMap;
import java.util.Map;

public class RequestParameterContainer {

	private RequestParameterContainer() {
	}
	
	private static ThreadLocal<Map<String, String>> tLocal = new ThreadLocal<Map<String, String>>() {
		protected Map<String, String> initialValue() {
			return new HashMap<String, String>();
		}
	};
	
	public static void set(Map<String, String> map) {
		tLocal.set(map);
	}
	
	public static Map<String, String> get() {
		return tLocal.get();
	}
	
	public static void reset() {
		tLocal.set(new HashMap<String, String>());
	}
}
