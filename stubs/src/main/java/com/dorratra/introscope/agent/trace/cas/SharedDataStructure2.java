/*
 * Plain stand-in of the APM agent's API (not the agent's code): a repository bound to metrics, as
 * SharedDataStructure3, made for counts or for averages.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;

public class SharedDataStructure2 extends SharedDataStructure3 {

    public SharedDataStructure2(CountMetricGathererWrapper wrapper) {
        super(wrapper);
    }

    public SharedDataStructure2(AverageMetricGathererWrapper wrapper) {
        super(null);
    }
}
