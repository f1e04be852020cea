/*
 * Plain stand-in of the APM agent's API (not the agent's code): a repository bound to metrics. Updates
 * are recorded in the running agent's metric table under each bound metric's name and kind.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedDataStructure3 implements ICounterRepository {

    private final List<AgentMetric> fMetrics = new CopyOnWriteArrayList<AgentMetric>();
    private long fCount;

    public SharedDataStructure3(CountMetricGathererWrapper wrapper) {
    }

    /** Binds the metrics that this repository's updates reach. */
    public void bind(AgentMetric[] metrics) {
        for (AgentMetric metric : metrics) {
            if (metric != null && !fMetrics.contains(metric)) {
                fMetrics.add(metric);
            }
        }
    }

    /**
     * A count up or down moves the repository's count, which its current-value metrics take; an interval
     * count adds one (or takes one away); a sample or a set value goes to every metric as it is.
     */
    public void update(Update how, long value, long startTime, long endTime) {
        long count;
        synchronized (this) {
            count = how == Update.kIncrease ? ++fCount : how == Update.kDecrease ? --fCount : fCount;
        }
        DataAccumulatorFactory table;
        try {
            table = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
        } catch (Exception e) {
            return;
        }
        for (AgentMetric metric : fMetrics) {
            String kind = DataAccumulatorFactory.kindOf(metric.getType());
            long recorded = how == Update.kSample || how == Update.kSet ? value
                    : DataAccumulatorFactory.kFluctuatingCounter.equals(kind) ? count
                    : how == Update.kIncrease ? 1 : -1;
            table.record(metric.getName(), kind, recorded);
        }
    }

    public void increase(long time) {
        update(Update.kIncrease, 0, time, time);
    }

    public void decrease(long time) {
        update(Update.kDecrease, 0, time, time);
    }
}
