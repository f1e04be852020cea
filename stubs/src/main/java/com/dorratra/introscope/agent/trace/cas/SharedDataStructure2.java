/*
 * Plain stand-in of the APM agent's API (not the agent's code): a repository. Updates go to the
 * running agent's metric table, to every metric bound to it, each by its kind: a duration is averaged,
 * an interval count is added to, a fluctuating count is set or moved by one.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SharedDataStructure2 implements ICounterRepository {

    private final Set<AgentMetric> fMetrics = new CopyOnWriteArraySet<AgentMetric>();

    public SharedDataStructure2(CountMetricGathererWrapper wrapper) {
    }

    public SharedDataStructure2(AverageMetricGathererWrapper wrapper) {
    }

    /** The metrics this repository reports to. */
    public void bind(AgentMetric[] metrics) {
        for (AgentMetric metric : metrics) {
            if (metric != null) {
                fMetrics.add(metric);
            }
        }
    }

    public void decrease(long time) {
        update(Updater.kDecrease, 0, time, time);
    }

    public void update(Updater updater, long value, long start, long key) {
        DataAccumulatorFactory table;
        try {
            table = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
        } catch (AgentNotAvailableException e) {
            return;
        }
        for (AgentMetric metric : fMetrics) {
            String kind = DataAccumulatorFactory.kindOf(metric.getType());
            if (updater == Updater.kIncrease || updater == Updater.kDecrease) {
                long delta = updater == Updater.kIncrease ? 1 : -1;
                if (DataAccumulatorFactory.kFluctuatingCounter.equals(kind)) {
                    table.add(metric.getName(), delta);
                } else {
                    table.record(metric.getName(), kind, delta);
                }
            } else {
                table.record(metric.getName(), kind, value);
            }
        }
    }
}
