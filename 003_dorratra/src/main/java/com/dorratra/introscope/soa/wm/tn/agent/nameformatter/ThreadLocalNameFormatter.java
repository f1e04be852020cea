package com.dorratra.introscope.soa.wm.tn.agent.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The <code>ThreadLocalNameFormatter</code> translates the <code>{procrule}</code> 
 * in the name string with a procrulename from threadlocal
 */
public class ThreadLocalNameFormatter implements ICacheableBlameKeyNameFormatter {
	/**
	 * The metric name string to replace
	 * 
	 */
	public static final String kProcRuleNamePlaceHolder = "{procrule}";
	/**
	 * <code>kProcRuleNameRegex</code>  is {@link #kProcRuleNamePlaceHolder} safe for format
	 * 
	 */
	public static final String kProcRuleNameRegex = "\\{procrule\\}";

	/**
	 * The name to show when no rule is cached
	 * 
	 */
	public static final String kUnknownDocumentTypeName = "UnknownDocumentTypeName";
	/**
	 * The list of illegal resource chars
	 * 
	 */
	public static final char[] kIllegalResourceChars = {':'};
	/**
	 * The char to replace illegal chars while formatting
	 * 
	 */
	public static final char kResourceReplacementChar = '_';

	protected final IAgent fAgent;
	protected final IModuleFeedbackChannel logger;

	public ThreadLocalNameFormatter(IAgent agent) {
		fAgent = agent;
		// Errors go to the agent's module feedback channel, taken once at construction.
		logger = fAgent.IAgent_getModuleFeedback();
	}

	public String INameFormatter_format(String name, InvocationData data) {
		String strProcRule = null;
		try {
			// WmCache is read only when the name holds {procrule}; other names are returned
			// unchanged.
			if (name.indexOf(kProcRuleNamePlaceHolder, 0) >= 0) {
				
				strProcRule = WmCache.getRule();
				// With no rule cached, the placeholder becomes "UnknownDocumentTypeName".
				if (strProcRule == null)
					strProcRule = kUnknownDocumentTypeName;
				
				// Each ':' becomes '_', so "Rule:1" is inserted as "Rule_1".
				strProcRule = formatToBeResourceSafe(strProcRule);
				name = name.replace(kProcRuleNamePlaceHolder, strProcRule);
			}
		}
		catch (Exception e) {
			// On failure the input name is returned unchanged, still holding the placeholder.
			logger.error(e.getMessage());
		}
		
		return name;
	}

	public static String formatToBeResourceSafe (String value) {
		return StringUtils.replaceIllegalChars (value,kIllegalResourceChars, kResourceReplacementChar);
	}

	
	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int id,
			InvocationData data) {
		return null;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
			String base, InvocationData data) {
		return null;
	}

}
