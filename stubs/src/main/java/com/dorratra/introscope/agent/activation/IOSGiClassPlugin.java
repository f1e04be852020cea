/* Plain stand-in of the APM agent's API (not its code): a plug-in that names its class. */
package com.dorratra.introscope.agent.activation;

public interface IOSGiClassPlugin extends IOSGiPlugin {

    Class getPluginClass();
}
