/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent-wide repositories, one per
 * metric, that every tracer reporting the metric shares. A removed one's metric leaves the agent's table.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WilyTransactionStructure {

    private static final ConcurrentMap<AgentMetric, IRepository> kGatherers = new ConcurrentHashMap<AgentMetric, IRepository>();

    /** Registers the repository for the metric unless one is there; returns the one already there, or null. */
    public static IRepository putIntoGlobalGathererIfAbsent(AgentMetric metric, IRepository repository) {
        if (metric == null) {
            return null;
        }
        IRepository previous = kGatherers.putIfAbsent(metric, repository);
        if (previous == null && repository instanceof SharedDataStructure3) {
            ((SharedDataStructure3) repository).bind(new AgentMetric[] {metric});
        }
        return previous;
    }

    /** As for one metric, keyed by the first of the metrics; a new repository is bound to all of them. */
    public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metrics, IRepository repository) {
        AgentMetric[] all = metrics.getMetrics();
        IRepository previous = putIntoGlobalGathererIfAbsent(all.length == 0 ? null : all[0], repository);
        if (previous == null && repository instanceof SharedDataStructure3) {
            ((SharedDataStructure3) repository).bind(all);
        }
        return previous;
    }

    public static IRepository getGlobalGatherer(AAgentMetricArray metrics) {
        AgentMetric metric = metrics.getMetrics()[0];
        return metric == null ? null : kGatherers.get(metric);
    }

    public static void removeGlobalGatherer(AAgentMetricArray metrics) {
        AgentMetric metric = metrics.getMetrics()[0];
        if (metric != null) {
            kGatherers.remove(metric);
            try {
                AgentShim.getAgent().IAgent_getDataAccumulatorFactory().removeMetric(metric.getName());
            } catch (AgentNotAvailableException e) {
                // no agent, no table
            }
        }
    }
}
