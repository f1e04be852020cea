/* Plain stand-in of the APM agent's API (not its code): a plug-in that the agent binds to itself. */
package com.dorratra.introscope.agent.activation;

import com.dorratra.introscope.agent.IAgent;

public interface IOSGiAgentPlugin extends IOSGiPlugin {

    IOSGiPlugin getInstance(IAgent agent) throws Throwable;
}
