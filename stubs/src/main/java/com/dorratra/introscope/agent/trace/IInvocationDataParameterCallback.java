/* Plain stand-in of the APM agent's API (not the agent's code): adds a call's transaction-trace parameters. */
package com.dorratra.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

    void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
