/* Plain stand-in of the APM agent's API (not its code): gives an outgoing cross-process value when the call leaves. */
package com.dorratra.introscope.agent.transactiontrace;

public interface CrossCorrelationStringParameterProvider {

    String getParam(String key);
}
