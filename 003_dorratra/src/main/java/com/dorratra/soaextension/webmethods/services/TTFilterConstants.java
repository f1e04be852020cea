/*
 * Maps a webMethods service type code to the display name used as a parameter key, filling its
 * lookup table lazily. Lookup is case-insensitive, so "flow" and "FLOW" both give "Flow Service";
 * a null type gives "BusinessProcess" and an unknown one gives null.
 */
package com.dorratra.soaextension.webmethods.services;

import java.util.HashMap;

public final class TTFilterConstants {

		public static final String kTTParamFLOW_SERVICE_NAME = "Flow Service";
		public static final String kTTParamJAVA_SERVICE_NAME = "Java Service";
		public static final String kTTParamXSLT_SERVICE_NAME = "XSLT Service";
		public static final String kTTParamADAPTER_SERVICE_NAME = "Adapter Service";
		public static final String kTTParamBUSINESS_PROCESS_NAME = "BusinessProcess";

		private static final HashMap<String, String> mapTTParams = new HashMap<String, String>();

		private TTFilterConstants() {
			
		}
		
	public static synchronized String getTTFilterParamKey(String WM_SERVICE_TYPE) {

		// The table is filled on the first call, and because the method is synchronized it is
		// filled only once.
		if (mapTTParams != null && mapTTParams.size() == 0) {
			initMapTTParams();
		}
		if (WM_SERVICE_TYPE == null) {
			return kTTParamBUSINESS_PROCESS_NAME;
		}
		return mapTTParams.get(WM_SERVICE_TYPE.toUpperCase());
	}

	private static void initMapTTParams() {
		mapTTParams.put("FLOW", kTTParamFLOW_SERVICE_NAME);
		mapTTParams.put("JAVA", kTTParamJAVA_SERVICE_NAME);
		mapTTParams.put("XSLT", kTTParamXSLT_SERVICE_NAME);
		mapTTParams.put("ADAPTER", kTTParamADAPTER_SERVICE_NAME);
		mapTTParams.put("BP", kTTParamBUSINESS_PROCESS_NAME);
	}
}
