/*
 * Fills the {namespace}, {servicename} and {operationname} placeholders of a layout in the same
 * order and with the same cache-then-fallback rule as the plain generic formatter. It implements
 * the cacheable blame-key formatter interface instead. The check for whether each placeholder is
 * present sits in replacePlaceholders rather than in the helpers, and the operation-name step is
 * written inline there. Resolved values are made resource-safe and stored back into the
 * InvocationData under their keys.
 */
package com.dorratra.soaextension.tibcobw.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Declared abstract, so only a concrete subclass is instantiated; the fallback lookups below are
 * public and may be overridden there.
 */
public abstract class BWGenericFormatterHC
  implements ICacheableBlameKeyNameFormatter
{
  private final IAgent fAgent;

  public BWGenericFormatterHC(IAgent theAgent)
  {
    this.fAgent = theAgent;
  }

  public IAgent getAgent()
  {
    return this.fAgent;
  }

  public String getWebServiceURI(InvocationData data)
  {
    // Fallback lookups in this class log without an isDebugEnabled guard, so data.toString() runs
    // on each call.
    TibcoBWUtils.getLogger().debug(data.toString());
    return "UnknownServiceName";
  }

  public String getOperationName(InvocationData data)
  {
    TibcoBWUtils.getLogger().debug(data.toString());
    return "UnknownOperationName";
  }

  public String getNamespace(InvocationData data)
  {
    TibcoBWUtils.getLogger().debug(data.toString());
    return "UnknownNamespace";
  }

  /**
   * A null layout passes through unchanged.
   */
  public String INameFormatter_format(String layoutString, InvocationData data)
  {
    if (layoutString != null) layoutString = replacePlaceholders(layoutString, data);
    return layoutString;
  }

  /**
   * Always returns null as the object key for any channel, instance or data.
   */
  public Object getObjectKey(IModuleFeedbackChannel fc, int instanceID, InvocationData data)
  {
    return null;
  }

  private String replacePlaceholders(String layoutString, InvocationData data)
  {
    String operationName = null;
    boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

    // Each helper is called only when its placeholder is present, because the helpers themselves
    // do no such check.
    if (layoutString.indexOf("{namespace}", 0) >= 0) layoutString = replaceNamespace(data, debugEnabled, layoutString);
    if (layoutString.indexOf("{servicename}", 0) >= 0) layoutString = replaceServiceName(data, debugEnabled, layoutString);
    if (layoutString.indexOf("{operationname}", 0) >= 0)
    {
      operationName = (String)data.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
      // A cached "UnknownOperationName" is treated like a missing one, so the fallback gets
      // another chance on each format.
      if ((operationName == null) || (operationName.equals("UnknownOperationName")))
      {
        operationName = getOperationName(data);
        // A null fallback ends the method with the fixed text, dropping whatever layout had been
        // built so far.
        if (operationName == null) return "UnknownOperationName";

      }

      operationName = TibcoBWUtils.formatToBeResourceSafe(operationName);
      if (debugEnabled) TibcoBWUtils.getLogger().debug(new StringBuilder().append("Found OperationName: ").append(operationName).toString());

      // Written back so later formats of the same invocation find the sanitized name directly.
      data.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operationName);
      layoutString = StringUtils.replace(layoutString, "{operationname}", operationName);
    }
    return layoutString;
  }
  /**
   * Precondition: the caller has already confirmed that {namespace} occurs in the layout.
   */
  private String replaceNamespace(InvocationData data, boolean debugEnabled, String layoutString) {
    String namespace = null;

    namespace = (String)data.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
    if ((namespace == null) || (namespace.equals("UnknownNamespace")))
    {
      namespace = getNamespace(data);
      // Returns the fixed text as the new layout; the service-name and operation-name steps then
      // run on that string.
      if (namespace == null) return "UnknownNamespace";

    }

    namespace = TibcoBWUtils.formatToBeResourceSafe(namespace);
    if (debugEnabled) TibcoBWUtils.getLogger().debug(new StringBuilder().append("Found Namespace: ").append(namespace).toString());

    data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
    layoutString = StringUtils.replace(layoutString, "{namespace}", namespace);

    return layoutString;
  }

  /**
   * Precondition: the caller has already confirmed that {servicename} occurs in the layout.
   */
  private String replaceServiceName(InvocationData data, boolean debugEnabled, String layoutString) {
    String webServiceURI = null;

    webServiceURI = (String)data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");
    if ((webServiceURI == null) || (webServiceURI.equals("UnknownServiceName")))
    {
      webServiceURI = getWebServiceURI(data);
      if (webServiceURI == null) return "UnknownServiceName";

    }

    webServiceURI = TibcoBWUtils.formatToBeResourceSafe(webServiceURI);
    if (debugEnabled) TibcoBWUtils.getLogger().debug(new StringBuilder().append("Found WebService URI: ").append(webServiceURI).toString());

    // The stored value is the sanitized one, so a later call skips getWebServiceURI.
    data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", webServiceURI);
    layoutString = StringUtils.replace(layoutString, "{servicename}", webServiceURI);
    return layoutString;
  }
}
