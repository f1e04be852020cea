/*
 * Builds a trace name by replacing the {url} placeholder with the request URL, which is read
 * reflectively through getReqUrl on the first invocation parameter and has a leading rest or
 * invoke segment stripped. Any exception is logged and the name is returned without that
 * replacement.
 */
package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.util.WMUtils;

public class HttpNameFormatter implements INameFormatter {

  private static final String URL = "{url}";
  
  IAgent fAgent;
  
  
  public HttpNameFormatter(IAgent agent) {
    super();
    this.fAgent = agent;
  }

  public String INameFormatter_format(String name, InvocationData invocationData) {
    // Used as the replacement when the first parameter is null.
    String url = "UNKNOWN";
    
    Object state = invocationData.getInvocationParameterAsObject(0);
    try {
    //retrieve request object
      if(state != null) {
        url = (String) ReflectionUtils.invokeMethodOnObject(state, "getReqUrl", true, fAgent.IAgent_getModuleFeedback());
        url = removeRestInvoke(url);
      }
      name = name.replace(URL, url);
    } catch(Exception e) {
      WMUtils.getLogger().error(e);
      
    }
    
    return name;
  }

  private String removeRestInvoke(String url) {
    // Drops everything through the first slash, so "rest/a/b" gives "a/b", while "rest/" is kept
    // because nothing follows the slash.
    if(url.startsWith("rest") && url.length() > (url.indexOf('/') + 1) || url.startsWith("invoke") && url.length() > (url.indexOf('/') + 1) ) {
      url = url.substring(url.indexOf('/') + 1);
    }
    return url;
  }

}
