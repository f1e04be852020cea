/*
 * Plain stand-in of the APM agent's API (not the agent's code): one node of a transaction trace, with
 * its resource, its parameters and its sub-nodes.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionComponentData implements IEventDataNode {

    private final String fResource;
    private final Map fParameters;
    private final List<TransactionComponentData> fSubNodes;

    public TransactionComponentData(TransactionComponentData... subNodes) {
        this(null, new HashMap<String, String>(), subNodes);
    }

    public TransactionComponentData(String resource, Map parameters, TransactionComponentData... subNodes) {
        fResource = resource;
        fParameters = parameters;
        fSubNodes = Arrays.asList(subNodes);
    }

    public String getParameterValue(String name) {
        return (String) fParameters.get(name);
    }

    public void setParameterValue(String name, String value) {
        fParameters.put(name, value);
    }

    public Map getParameters() {
        return fParameters;
    }

    public int getSubNodeCount() {
        return fSubNodes.size();
    }

    /** The sub-node at the index, or null when the node has no such sub-node. */
    public TransactionComponentData getSubNode(int index) {
        return index < fSubNodes.size() ? fSubNodes.get(index) : null;
    }

    public Object getResource() {
        return fResource;
    }

    /** The node's resource, as a trace lists it. */
    public String getDescription() {
        return fResource;
    }

    public String toString() {
        return fResource + " " + fParameters;
    }
}
