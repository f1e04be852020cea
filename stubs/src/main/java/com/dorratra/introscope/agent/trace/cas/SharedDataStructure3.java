/* Plain stand-in of the APM agent's API (not the agent's code): a repository whose metrics hold a current value (counts and sizes). */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;

public class SharedDataStructure3 extends SharedDataStructure2 {

    public SharedDataStructure3(CountMetricGathererWrapper wrapper) {
        super(wrapper);
    }
}
