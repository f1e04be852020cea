package com.dorratra.introscope.soa.wm.tn.agent.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

/**
 * The <code>BizDocTypeNameFormatter</code> translates the <code>{doctypename}</code> 
 * in the name string with a bizdoc name extracted at runtime.
 */
public class BizDocTypeNameFormatter implements
		ICacheableBlameKeyNameFormatter {
	/**
	 * The metric name string to replace
	 * 
	 */
	public static final String kDocTypeNamePlaceHolder = "{doctypename}";
	/**
	 * <code>kDocTypeNameRegex</code>  is 
	 * <code>kDocTypeNamePlaceHolder</code> 
	 * safe for format
	 * 
	 */
	public static final String kDocTypeNameRegex = "\\{doctypename\\}";

	/**
	 * The list of illegal resource chars
	 * 
	 */
	public static final char[] kIllegalResourceChars = { ':' };
	/**
	 * The char to replace illegal chars while formatting
	 * 
	 */
	public static final char kResourceReplacementChar = '_';

	protected final IAgent fAgent;

	public BizDocTypeNameFormatter(IAgent agent) {
		fAgent = agent;
	}

	/**
	 * The doc type name is read and cached in WmCache even when the name has no {doctypename}
	 * placeholder. When the placeholder is present, the cached name is the resource-safe form;
	 * otherwise it is the raw form.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		try {
			// we will get the doc type name from invocation data
			String strDocTypeName = getDocumentType(data);
			/*
			 * if the {doctypename} exists replace it with document type name
			 */
			if (name.indexOf(kDocTypeNamePlaceHolder, 0) >= 0) {
				// Each ':' becomes '_', so "X12:850" is inserted as "X12_850".
				strDocTypeName = formatToBeResourceSafe(strDocTypeName);
				/* Replace the {doctypename} string in name by strDocTypeName */
				name = name.replace(kDocTypeNamePlaceHolder, strDocTypeName);
				if (WMUtils.getLogger().isDebugEnabled())
					WMUtils.getLogger().debug(
							"IN BizDocTypeNameFormatter.INameFormatter_format()" +
							"AFTER name is " + name);
			}
			// Both values are stored only if every earlier step succeeded; an exception leaves
			// WmCache unchanged.
			WmCache.setDocumentName(strDocTypeName);
			WmCache.setDocumentType(getClassname(data));
		} catch (Exception e) {
			// On failure the name is returned as far as it was formatted, possibly still holding
			// the placeholder.
			WMUtils.getLogger().error(e.getMessage());
		}

		return name;
	}

	
	/**
	 * returns the document type name, i.e. the value at index 1 of the invocation object
	 */
	private String getDocumentType(InvocationData data){
		
		// Never returns null. A missing get(int) method, a reflection failure or a null value all
		// yield "UnknownDocumentTypeName".
		String strDocTypeName = null;
		
		try {

			Object obj = data.getInvocationObject();
			/* Get the document type for this bizdoc. */
			Method mtget = obj.getClass().getMethod("get",
					new Class[] { int.class });
			// Any invocation object with a public get(int) works here; index 1 is passed boxed.
			Object objDoctypeName = mtget.invoke(obj, new Object[] { 1 });
			
			if (objDoctypeName != null)
				strDocTypeName = objDoctypeName.toString();
		} catch (Exception ex) {
			WMUtils.getLogger().error(ex.getMessage());
		}
		
		if (strDocTypeName == null)
			strDocTypeName = "UnknownDocumentTypeName";

		return strDocTypeName;
	}

	private String getClassname(InvocationData data) {
		Object obj = data.getInvocationObject();
		// The simple name drops the package, so a.b.Doc gives "Doc". There is no null guard: a
		// missing invocation object throws into the caller's catch.
		return obj.getClass().getSimpleName();
	}

	
	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, kIllegalResourceChars,
				kResourceReplacementChar);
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
