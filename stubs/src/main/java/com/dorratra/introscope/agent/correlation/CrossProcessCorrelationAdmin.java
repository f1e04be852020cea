/* Plain stand-in of the APM agent's API (not the agent's code): reaches the cross-process data of the thread's transaction. */
package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

public class CrossProcessCorrelationAdmin {

    public static SharedCrossProcessData getCrossProcessCorrelationCache() {
        return ComponentTracer.staticGetCrossProcessDataCache();
    }
}
