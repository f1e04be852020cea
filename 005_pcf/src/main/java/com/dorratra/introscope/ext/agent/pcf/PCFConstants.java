/*
 * Holds the shared names used by the Cloud Foundry agent extension: trace parameter keys, metric
 * paths, environment variable and VCAP key names, and the name parts joined into correlated
 * attribute keys. PCFService implements the interface so it can use them without qualification.
 */
package com.dorratra.introscope.ext.agent.pcf;

public interface PCFConstants {
	
	  //Attributes
	  public static final long kDefaultATCReportTime = 2 * 60 * 60 * 1000; // 2 hrs
	  
	  public static final String ATC_APPLICATION_LAYER  = "ATC";
	  public static final String ATC_INFRA_LAYER = "INFRASTRUCTURE";
	  
	  public static final String VERTEX_TYPE_CF_CONTAINER = "CloudFoundry_Container";
	  public static final String ATTRIBUTE_CF_CELL_INDEX = "CloudFoundry_Cell_Index";
	  public static final String ATTRIBUTE_CF_CONTAINER_INDEX = "CloudFoundry_Container_Index";
	  public static final String ATTRIBUTE_CF_APPLICATION_ID = "CloudFoundry_ApplicationID";

	  public static final String ATTR_SEPARATOR = ":";
	  public static final String TCD_ATTRIBUTE_PREFIX = "ATTR_";
	 
	  public static final String CF_INSTANCE_INDEX ="CF_INSTANCE_INDEX";
	  /**
	   * Resolves to "ATTR_CloudFoundry_Container_Index", the key under which the trace root and
	   * the URL node receive the container ID.
	   */
	  public static final String TCD_ATTRIBUTE_CF_CONTAINER_INDEX = TCD_ATTRIBUTE_PREFIX + ATTRIBUTE_CF_CONTAINER_INDEX;
	  
	  /**
	   * These are keys searched for inside the VCAP_APPLICATION JSON text, not environment
	   * variable names.
	   */
	  public static final String CF_APPLICATION_ID ="application_id";
	  public static final String CF_APPLICATION_NAME ="application_name";
	  public static final String CF_VCAP ="VCAP_APPLICATION";
	  
	  public static final String TCD_ATTRIBUTE_CF_APPLICATION_ID = TCD_ATTRIBUTE_PREFIX + ATTRIBUTE_CF_APPLICATION_ID;
	  
	  public static final String kRootMetrics = "Host";
	  /**
	   * Resolves to the metric path "Host:Container Index", where the worker publishes the
	   * instance index.
	   */
	  public static final String kContainerIndexMetricName =kRootMetrics+":Container Index";
	  public static final String kContainerIdMetricName =kRootMetrics+":Container ID";
	  
	  public static final String ATTRIBUTE_DOCKER_CONTAINER_ID = "docker_container_id";
	  public static final String TCD_ATTRIBUTE_DOCKER_CONTAINER_ID = TCD_ATTRIBUTE_PREFIX + ATTRIBUTE_DOCKER_CONTAINER_ID;
	  
	  // Define the attribute names part.
	  public static final String ATTRIBUTE_NAME_PART_COR = "cor"; // Correlated Attribute Prefix
	  /**
	   * These parts are joined with this separator to build the correlated attribute key that is
	   * set on the URL node.
	   */
	  public static final String ATTRIBUTE_NAME_PART_SEP = "."; // Separator
	  public static final String ATTRIBUTE_NAME_PART_SEMANTIC_CONTAINS = "contains";
	  public static final String ATTRIBUTE_NAME_PART_TO = "to";

	  // Prefix of the global trace attributes.
	  public static final String ATTRIBUTE_TT_PLUGIN = "TTPlugin.globalAttribute";

	  // Maximum number of trace nodes searched for the URL.
	  public static Integer fMaxTCDSearchCount = 5000;
	  
}
