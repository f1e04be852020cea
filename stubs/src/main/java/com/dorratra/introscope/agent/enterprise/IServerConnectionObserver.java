/* Plain stand-in of the APM agent's API (not its code): hears what happens on the connection to the enterprise manager. */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public interface IServerConnectionObserver {

    void agentControlStartReportingMetric(AgentMetric metric);

    void agentControlStopReportingMetric(AgentMetric metric);

    void agentControlAddTTFilter(ITransactionTraceFilter filter);

    void agentControlRemoveTTFilter(ITransactionTraceFilter filter);

    void agentControlSetReportingState(boolean reportState);

    void serverConnected();

    void serverDisconnected();

    void serverConnectionCycleFailed(int count);
}
