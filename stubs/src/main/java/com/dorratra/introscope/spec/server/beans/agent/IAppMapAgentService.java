/* Plain stand-in of the APM agent's API (not its code): the manager's service that takes app map data. */
package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.List;

public interface IAppMapAgentService {

    void handleUpdateEdgeData(List edges) throws ConnectionException;

    void handleUpdateVertexData(List vertices) throws ConnectionException;
}
