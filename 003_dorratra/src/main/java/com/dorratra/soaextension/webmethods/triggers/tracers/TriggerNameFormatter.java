package com.dorratra.soaextension.webmethods.triggers.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Deriving Trigger name from the Invocation Data
 */
public class TriggerNameFormatter implements ICacheableBlameKeyNameFormatter {
	private IAgent fAgent;

	/**
	 * Constructor
	 * @param agent agent,for logging purpose (e.g. exception).
	 */
	public TriggerNameFormatter(IAgent agent) {
		this.fAgent = agent;
		TriggerNameFormatterClamp.init(agent);
	}

	protected IAgent getAgent() {
		return this.fAgent;
	}

	public String INameFormatter_format(String path, InvocationData data) {
		try {
			String triggername = null;
			// The name is clamped before conversion, unlike in SubscriptionNameFormatter, so the
			// clamp set here holds raw trigger names.
			if (path.indexOf("{triggername}", 0) >= 0) {
				triggername = WMUtils.getTriggerName(data);
				triggername = TriggerNameFormatterClamp.clampTriggers(triggername);
				triggername = WMUtils.convertToServiceNode(triggername);

			}
			path = StringUtils.replace(path, "{triggername}", triggername);
			WMUtils.getLogger().debug(
					"BrokerTriggerNameFormatter::Trigger name:" + triggername);
		} catch (Exception e) {
			WMUtils.handleError(this.getAgent(),
					"ERROR_IN_NAMEFORMATTER", e);
		}
		return path;

	}

	/**
	 * No object key is used for caching.
	 * @param channel the feedback channel to send diagnostics if needed.
	 * @param tracerIndex the tracer index
	 * @param data the invocation data
	 * @return always null
	 */
	public Object getObjectKey(IModuleFeedbackChannel channel, int tracerIndex,
			InvocationData data) {
		return null;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel channel, String name, InvocationData data) {
		try {
			// The key pairs the formatted name with the raw trigger name, so equal formatted names
			// from different triggers get separate keys. Errors go to the channel, and null is
			// returned.
			return ABlameComponent.getArrayInstance(new Object[] {name, WMUtils.getTriggerName(data)});
		} catch (Exception e) {
			channel.error( e.getMessage());
			return null;
		}
	}
}
