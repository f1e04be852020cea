/* Plain stand-in of the APM agent's API (not the agent's code): reads one parameter of a request. */
package com.dorratra.introscope.agent.trace.servlet;

import java.util.Map;

public interface IDirectParameterAccessor {

    Object IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request,
            LoaderContext context, Map parameters);
}
