/* Plain stand-in of the APM agent's API (not the agent's code): reaches the thread's cross-process data. */
package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import standin.ThreadState;

public class CrossProcessCorrelationAdmin {

    public static SharedCrossProcessData getCrossProcessCorrelationCache() {
        return ThreadState.get().getCrossProcessData();
    }
}
