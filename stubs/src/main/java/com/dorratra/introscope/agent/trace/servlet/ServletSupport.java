/* Plain stand-in of the APM agent's API (not its code): what the agent's servlet tracing knows of a request. */
package com.dorratra.introscope.agent.trace.servlet;

import java.util.HashMap;
import java.util.Map;

public class ServletSupport {

    public final Map servletParametersMap = new HashMap();
}
