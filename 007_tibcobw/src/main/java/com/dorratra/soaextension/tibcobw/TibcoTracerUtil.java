/*
 * Builds and updates error counters for a URL. createErrorsRespository makes a long interval
 * counter metric named after the URL, wraps it in a shared repository and registers it globally.
 * updateErrorMetric then updates that repository with the increaser from BlamePointTracer over an
 * invocation's wall-clock span.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;

public class TibcoTracerUtil
{
    public static IRepository createErrorsRespository(String url, DataAccumulatorFactory dataAccumulatorFactory)
    {
        // For example, the url "OrderService" gives the metric name "OrderService:Errors Per
        // Interval".
        String useName = url + ":" + "Errors Per Interval";

        // 8194: long interval counter metric type
        AgentMetric metric = dataAccumulatorFactory.safeGetMetricOfType(
                useName, 
                8194, 
                "Invalid Names:Invalid name given for a long interval counter metric");

        AAgentMetricArray metricArray = AAgentMetricArray.getInstance(metric);

        CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
        IRepository repository = new SharedDataStructure2(wrapper);

        // If a repository is already registered for this metric array, that one is returned and
        // the new one is dropped, so all callers share the repository that was registered first.
        IRepository existing = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(metricArray, repository);
        if (existing != null)
            repository = existing;
        return repository;
    }
    /**
     * Updates error rate metrics.
     * @param repository
     * @param invocationData
     */
    public static void updateErrorMetric(IRepository repository, InvocationData invocationData)
    {
        // The value argument is 0L. The update comes from the increaser, applied over the
        // invocation's wall-clock start and finish times.
        repository.update(BlamePointTracer.getIncreaser(), 0L,
            invocationData.getWallClockStartTime(),
            invocationData.getWallClockFinishTime());
    }

}
