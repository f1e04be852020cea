/* Plain stand-in of the APM agent's API (not the agent's code): reads the user of a request. */
package com.dorratra.introscope.agent.trace.servlet;

public interface IUserIDAccessor {

    String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request);
}
