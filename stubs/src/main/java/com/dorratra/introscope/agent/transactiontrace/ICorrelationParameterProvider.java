/* Plain stand-in of the APM agent's API (not the agent's code): the headers an incoming call carries. */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.Map;

public interface ICorrelationParameterProvider {

    String getCorrelationParameter(String key);

    Map<String, String> getCorrelationParameterMap();
}
