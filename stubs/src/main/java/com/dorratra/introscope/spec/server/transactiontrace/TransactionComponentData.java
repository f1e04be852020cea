/* Plain stand-in of the APM agent's API (not the agent's code): one component of a transaction trace and its sub-components. */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TransactionComponentData implements IEventDataNode {

    private final String fResource;
    private final Map fParameters;
    private final List<TransactionComponentData> fSubNodes;

    public TransactionComponentData(String resource, Map parameters, TransactionComponentData... subNodes) {
        fResource = resource;
        fParameters = parameters;
        fSubNodes = Arrays.asList(subNodes);
    }

    public Map getParameters() {
        return fParameters;
    }

    public int getSubNodeCount() {
        return fSubNodes.size();
    }

    public TransactionComponentData getSubNode(int index) {
        return fSubNodes.get(index);
    }

    public Object getResource() {
        return fResource;
    }
}
