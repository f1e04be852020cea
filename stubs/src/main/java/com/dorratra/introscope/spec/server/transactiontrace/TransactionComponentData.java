/*
 * Plain stand-in of the APM agent's API (not the agent's code): one node of a transaction trace, with
 * its parameters and its sub-nodes.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionComponentData {

    private final Map<String, String> fParameters = new HashMap<String, String>();
    private final List<TransactionComponentData> fSubNodes;

    public TransactionComponentData(TransactionComponentData... subNodes) {
        fSubNodes = Arrays.asList(subNodes);
    }

    public String getParameterValue(String name) {
        return fParameters.get(name);
    }

    public void setParameterValue(String name, String value) {
        fParameters.put(name, value);
    }

    /** The sub-node at the index, or null when the node has no such sub-node. */
    public TransactionComponentData getSubNode(int index) {
        return index < fSubNodes.size() ? fSubNodes.get(index) : null;
    }
}
