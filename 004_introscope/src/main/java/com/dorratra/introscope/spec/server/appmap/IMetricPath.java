package com.dorratra.introscope.spec.server.appmap;

/**
 * Wraps one metric path; a vertex returns a set of these.
 */
public interface IMetricPath {
	/**
	 *  returns metric path with leading and trailing slashes (/) in metric name.
	 */
	String getMetricPath();
}
