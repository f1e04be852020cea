/*
 * Caps how many distinct trigger names may appear in metric paths. One cap covers names from
 * TriggerNameFormatter and another covers the frontend names from SubscriptionNameFormatter. init
 * must run before either clamp method, because it takes the two counters from the agent and
 * registers the hot properties whose set callbacks write the caps. Each clamp method remembers
 * admitted names in its own map and, once its counter passes the cap, returns "default" for any
 * new name.
 */
package com.dorratra.soaextension.webmethods.triggers.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TriggerNameFormatterClamp {

	/**
	 * Used as sets: the value is always an empty string and only the keys matter.
	 */
	private static final ConcurrentMap<String, String> triggers = new ConcurrentHashMap<String, String>();
	private static final ConcurrentMap<String, String> feTriggers = new ConcurrentHashMap<String, String>();

	private static IAgent fAgent;

	private static volatile boolean initialized = false;

	private static int triggerClampValue;
	private static int feTriggerClampValue;
	private static IGuaranteedCounter triggerCounter;
	private static IGuaranteedCounter feTriggerCounter;

	private TriggerNameFormatterClamp() {
	}

	public static void setTriggerClampValue(int count) {
		triggerClampValue = count;
	}

	public static void setFeTriggerClampValue(int count) {
		feTriggerClampValue = count;
	}

	public static void init(IAgent agent) {
			fAgent = agent;
		// Only the first call takes the counters and registers the properties; later calls just
		// replace the stored agent.
		if (!initialized) {
			triggerCounter = agent.IAgent_getGuaranteedCounter();
			feTriggerCounter = agent.IAgent_getGuaranteedCounter();
			initialize();
			initialized = true;
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent
				.IAgent_getConfigurationManager();
		// Both caps default to 10. When a property changes, the anonymous set override casts the
		// new value to Integer and stores it.
		IntegerConfigurationProperty triggerClampProperty = new IntegerConfigurationProperty(
				"introscope.agent.webmethods.trigger.clamp", 10,
				"Metric clamp for Triggers", "", true, true,
				fAgent.IAgent_getModuleFeedback(), KConstants.MODULE,
				fAgent.IAgent_getStringLocalizer()) {
			public void set(Object obj) {
				setTriggerClampValue(((Integer) obj).intValue());
			}
		};
		configManager.add(triggerClampProperty, true);

		IntegerConfigurationProperty feTriggerClampProperty = new IntegerConfigurationProperty(
				"introscope.agent.webmethods.frontend.trigger.clamp", 10,
				"Metric clamp for Frontend Triggers", "", true, true,
				fAgent.IAgent_getModuleFeedback(), KConstants.MODULE,
				fAgent.IAgent_getStringLocalizer()) {
			public void set(Object obj) {
				setFeTriggerClampValue(((Integer) obj).intValue());
			}
		};
		configManager.add(feTriggerClampProperty, true);
	}

	/**
	 * Synchronized so the lookup, the counter step and the put act as one step. A name already
	 * admitted returns at once without touching the counter.
	 */
	public static synchronized String clampTriggers(String trigger) {
		if (triggers.containsKey(trigger))
			return trigger;
		
		if (TriggerNameFormatterClamp.triggerClampRequired()) {		
			return "default";
		} else {
			triggers.put(trigger, "");
			return trigger;
		}
		
	}

	public static synchronized String clampFETriggers(String feTrigger) {

		if (feTriggers.containsKey(feTrigger))
			return feTrigger;
		
		if (TriggerNameFormatterClamp.feTriggerClampRequired()) {	

			return "default";
		} else {
			feTriggers.put(feTrigger, "");
			return feTrigger;
		}
	}

	/**
	 * A cap of zero or less turns clamping off. With a cap of 10, a next() result of 10 still
	 * admits the name and logs once. A result of 11 is rolled back with prev() so the counter
	 * stays at 10, and the name is clamped.
	 */
	private static boolean triggerClampRequired() {				

		if (triggerClampValue > 0) {
			
			final int triggerNameCount = triggerCounter.next();		
			if (triggerNameCount >= triggerClampValue) {
				if (triggerNameCount == triggerClampValue) {
					WMUtils.getLogger()
					.info(
							"Trigger Clamp of"
							+ triggerClampValue
							+ " reached now metrics would be reported under default");
					return false;
				}

				triggerCounter.prev();
				return true;				
			}			
		}
		return false;
	}


	/**
	 * Same rule as triggerClampRequired, applied to the frontend cap and counter.
	 */
	private static boolean feTriggerClampRequired() {		

		if (feTriggerClampValue > 0) {			
			final int triggerNameCount = feTriggerCounter.next();

			if (triggerNameCount >= feTriggerClampValue) {
				if (triggerNameCount == feTriggerClampValue) {
					WMUtils.getLogger()
					.info(
							"Frontend Trigger Clamp of"
							+ feTriggerClampValue
							+ " reached now metrics would be reported under default");
					return false;
				}
				feTriggerCounter.prev();
				return true;				
			}			
		}
		return false;
	}
}
