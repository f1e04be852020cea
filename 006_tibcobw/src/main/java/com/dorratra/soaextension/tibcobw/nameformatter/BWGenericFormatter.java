/*
 * Fills the {namespace}, {servicename} and {operationname} placeholders of a layout string with
 * values taken from the InvocationData, in that order, each step working on the previous step's
 * output. A value already stored in the data under its key is reused; when it is absent or equals
 * the matching "Unknown..." text, the public getNamespace, getWebServiceURI or getOperationName
 * method is asked instead. Here those methods return fixed "Unknown..." strings, but a subclass
 * may override them. Each resolved value is passed through TibcoBWUtils.formatToBeResourceSafe and
 * written back into the data, so later formats of the same invocation reuse it.
 */
package com.dorratra.soaextension.tibcobw.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.StringUtils;

public class BWGenericFormatter
  implements INameFormatter
{
  /**
   * Held only so getAgent can hand it back; no formatting step reads it.
   */
  private final IAgent fAgent;

  public BWGenericFormatter(IAgent theAgent)
  {
    this.fAgent = theAgent;
  }

  public IAgent getAgent()
  {
    return this.fAgent;
  }

  /**
   * Fallback used when no usable service name is cached; it logs the invocation data at debug
   * level and returns the fixed placeholder text.
   */
  public String getWebServiceURI(InvocationData data)
  {
    if (TibcoBWUtils.getLogger().isDebugEnabled()) TibcoBWUtils.getLogger().debug(data.toString());
    return "UnknownServiceName";
  }

  public String getOperationName(InvocationData data)
  {
    if (TibcoBWUtils.getLogger().isDebugEnabled()) TibcoBWUtils.getLogger().debug(data.toString());
    return "UnknownOperationName";
  }

  /**
   * Unlike the two methods above, the debug call is not guarded by isDebugEnabled, so
   * data.toString() is built on every call.
   */
  public String getNamespace(InvocationData data)
  {
    TibcoBWUtils.getLogger().debug(data.toString());
    return "UnknownNamespace";
  }

  /**
   * A null layout is returned as null; any other layout goes through all three replacement steps.
   */
  public String INameFormatter_format(String layoutString, InvocationData data)
  {
    if (layoutString != null) layoutString = replaceAllPlaceholders(layoutString, data);
    return layoutString;
  }

  private String replaceAllPlaceholders(String layoutString, InvocationData data)
  {
    // The debug flag is read once here and passed down, so each step does not query the logger
    // again.
    boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

    layoutString = replaceNamespace(layoutString, data, debugEnabled);
    layoutString = replaceServiceName(layoutString, data, debugEnabled);
    layoutString = replaceOperationName(layoutString, data, debugEnabled);
    return layoutString;
  }

  /**
   * Does nothing unless the layout contains {operationname}; for example "Ops|{operationname}"
   * with "getQuote" cached under OperationNameKey becomes "Ops|" followed by the resource-safe
   * form of "getQuote".
   */
  private String replaceOperationName(String layoutString, InvocationData data, boolean debugEnabled)
  {
    String operationName = null;
    if (layoutString.indexOf("{operationname}", 0) >= 0)
    {
      operationName = (String)data.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
      if ((operationName == null) || (operationName.equals("UnknownOperationName")))
      {
        operationName = getOperationName(data);
        // A null from the fallback makes this method return "UnknownOperationName" in place of the
        // whole layout.
        if (operationName == null) return "UnknownOperationName";

      }

      operationName = TibcoBWUtils.formatToBeResourceSafe(operationName);
      if (debugEnabled) TibcoBWUtils.getLogger().debug(new StringBuilder().append("Found OperationName: ").append(operationName).toString());

      // Storing the sanitized value means the next format of this invocation finds it cached and
      // skips getOperationName.
      data.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operationName);
      layoutString = StringUtils.replace(layoutString, "{operationname}", operationName);
    }
    return layoutString;
  }

  private String replaceServiceName(String layoutString, InvocationData data, boolean debugEnabled) {
    String webServiceURI = null;
    if (layoutString.indexOf("{servicename}", 0) >= 0)
    {
      webServiceURI = (String)data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");
      if ((webServiceURI == null) || (webServiceURI.equals("UnknownServiceName")))
      {
        webServiceURI = getWebServiceURI(data);
        // As with the operation name, a null fallback replaces the entire layout with the fixed
        // text.
        if (webServiceURI == null) return "UnknownServiceName";

      }

      webServiceURI = TibcoBWUtils.formatToBeResourceSafe(webServiceURI);
      if (debugEnabled) TibcoBWUtils.getLogger().debug(new StringBuilder().append("Found WebService URI: ").append(webServiceURI).toString());

      data.put("com.dorratra.soaextension.tibcobw.ServiceNameKey", webServiceURI);
      layoutString = StringUtils.replace(layoutString, "{servicename}", webServiceURI);
    }
    return layoutString;
  }

  private String replaceNamespace(String layoutString, InvocationData data, boolean debugEnabled) {
    String namespace = null;
    if (layoutString.indexOf("{namespace}", 0) >= 0)
    {
      namespace = (String)data.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
      if ((namespace == null) || (namespace.equals("UnknownNamespace")))
      {
        namespace = getNamespace(data);
        // A null namespace yields "UnknownNamespace" as the layout handed to the service-name and
        // operation-name steps.
        if (namespace == null) return "UnknownNamespace";

      }

      namespace = TibcoBWUtils.formatToBeResourceSafe(namespace);
      if (debugEnabled) TibcoBWUtils.getLogger().debug(new StringBuilder().append("Found Namespace: ").append(namespace).toString());

      data.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
      layoutString = StringUtils.replace(layoutString, "{namespace}", namespace);
    }
    return layoutString;
  }
}
