/* Plain stand-in of the APM agent's API (not its code): a command for the manager's agent bridge service. */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IAgentBridgeCommand {

    void handleAgentCommand(IAgentBridgeService service) throws ConnectionException;

    /** 0 = sent, 1 = connection not available, 2 = error. */
    void onAgentCommandCompletion(int result);
}
