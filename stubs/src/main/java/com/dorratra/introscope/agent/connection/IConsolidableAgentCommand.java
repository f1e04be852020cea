/* Plain stand-in of the APM agent's API (not its code): a queued command that joins the pending one of its key. */
package com.dorratra.introscope.agent.connection;

public interface IConsolidableAgentCommand {

    void merge(IConsolidableAgentCommand other);

    String getKey();
}
