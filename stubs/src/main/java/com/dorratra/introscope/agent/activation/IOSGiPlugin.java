/* Plain stand-in of the APM agent's API (not its code): a plug-in known under a name. */
package com.dorratra.introscope.agent.activation;

public interface IOSGiPlugin {

    String getName();
}
