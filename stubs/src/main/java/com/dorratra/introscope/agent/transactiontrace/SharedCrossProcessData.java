/*
 * Plain stand-in of the APM agent's API (not the agent's code): the thread's data that crosses to and
 * from other processes: its correlation id and the parameters sent out with its calls.
 */
package com.dorratra.introscope.agent.transactiontrace;

import standin.ThreadState;

public class SharedCrossProcessData {

    public String getCorrelationID() {
        return ThreadState.get().getCorrelationId();
    }

    public void addParamOut(String key, String value) {
        ThreadState.get().getParamsOut().put(key, value);
    }

    public String getStringParamOut(String key) {
        return ThreadState.get().getParamsOut().get(key);
    }

    public void setIncomingCalledByNodeId(String nodeId) {
        ThreadState.get().setCalledByNodeId(nodeId);
    }
}
