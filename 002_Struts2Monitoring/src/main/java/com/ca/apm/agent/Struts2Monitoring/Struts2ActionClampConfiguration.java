/*
 * Keeps a per-application limit on action metrics as a hot configuration property. init stores the
 * agent and, only on its first call, registers an integer property whose set override passes each
 * new value to setClampValue, which stores and logs it. clampValue stays 0 until set is first
 * called.
 */
package com.ca.apm.agent.Struts2Monitoring;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

public class Struts2ActionClampConfiguration {
private static IAgent fAgent;
	
	private static boolean initialized = false;

	private static int clampValue;

	public static final String kStruts2ActionClampHotPropertyKey = "introscope.agent.struts2.action.clamp";
	
	public static final int kStruts2ActionClampHotPropertyDefaultValue = 20;

	
	public static int getClampValue() {
		return clampValue;
	}
	
	/**
	 * Needs init to have run first, since logging goes through fAgent.
	 */
	public static void setClampValue(int newClampValue) {
		clampValue = newClampValue;
		fAgent.IAgent_getModuleFeedback().info("Struts2 action metric clamp value set at: "+clampValue);
	}
	
	/**
	 * Initialize the Struts2ActionClampConfiguration using an active agent
	 */
	public static void init(IAgent agent) {
		// The agent is replaced on every call, but the property is registered only once.
		fAgent = agent;
		if (!initialized) {
			initialize();
			initialized = true;
		}
	}
	
	/**
	 * Initializes the Struts2ActionClampConfiguration hot properties
	 */
	private static void initialize() {

		// Add a dynamic hot property to handle the Struts2 Action clamp
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		
		IntegerConfigurationProperty struts2ActionClampProperty = new IntegerConfigurationProperty(kStruts2ActionClampHotPropertyKey,
				kStruts2ActionClampHotPropertyDefaultValue,
				"Metric clamp for number of Struts2 actions per application",
				"",
				true, true,
				fAgent.IAgent_getModuleFeedback(),
			    fAgent.IAgent_getModule(),
			    fAgent.IAgent_getStringLocalizer()) {
                            public void set(Object newValue) {
                               // The cast assumes the property delivers Integer values.
                               Struts2ActionClampConfiguration.setClampValue((Integer)newValue);
                            }
                        };
		
		configManager.add(struts2ActionClampProperty,true);
	}
}
