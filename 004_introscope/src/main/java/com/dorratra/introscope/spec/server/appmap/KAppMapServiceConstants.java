package com.dorratra.introscope.spec.server.appmap;

/**
 * Interface defining defauult generic final constants for App Map Services
 */
public interface KAppMapServiceConstants {

	/**
	 * Placeholder agent, host and process for a caller with no known location.
	 */
	static final String kExternalCallerAgent = "None";
	static final String kExternalCallerHost = "Unknown";
	static final String kExternalCallerProcess = "Unknown";

}
