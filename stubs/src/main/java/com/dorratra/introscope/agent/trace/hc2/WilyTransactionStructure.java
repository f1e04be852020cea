/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent-wide gatherers, one
 * repository per set of metrics, so that every element reporting the same metrics shares it.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.HashMap;
import java.util.Map;

public class WilyTransactionStructure {

    private static final Map<AAgentMetricArray, IRepository> kGatherers = new HashMap<AAgentMetricArray, IRepository>();

    /** The repository already gathering the metrics, or null after making the given one gather them. */
    public static synchronized IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metrics, IRepository repository) {
        IRepository existing = kGatherers.get(metrics);
        if (existing != null) {
            return existing;
        }
        kGatherers.put(metrics, repository);
        if (repository instanceof SharedDataStructure2) {
            ((SharedDataStructure2) repository).bind(metrics.getMetrics());
        }
        return null;
    }

    public static IRepository putIntoGlobalGathererIfAbsent(AgentMetric metric, IRepository repository) {
        return putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(metric), repository);
    }

    public static synchronized void removeGlobalGatherer(AAgentMetricArray metrics) {
        kGatherers.remove(metrics);
    }

    public static synchronized IRepository getGlobalGatherer(AAgentMetricArray metrics) {
        return kGatherers.get(metrics);
    }
}
