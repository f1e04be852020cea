/* Plain stand-in of the APM agent's API (not its code): the manager's service that answers an agent's questions. */
package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IAgentBridgeService {

    long getGranularityForAgent() throws ConnectionException;
}
