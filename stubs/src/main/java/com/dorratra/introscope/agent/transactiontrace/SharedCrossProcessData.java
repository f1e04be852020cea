/*
 * Plain stand-in of the APM agent's API (not the agent's code): what one thread's transaction shares
 * with the processes it calls and is called by: its correlation id, the parameters it received (in)
 * and sends on (out), whether the next outgoing call is non-blocking, and the node that called it.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SharedCrossProcessData {

    /** What a process hands to the next one: the correlation id and the parameters going out. */
    public static class SerializableSharedCrossProcessData implements Serializable {

        private static final long serialVersionUID = 1L;

        final String fCorrelationId;
        final boolean fNonBlocking;
        final HashMap<String, String> fParameters;

        SerializableSharedCrossProcessData(String correlationId, boolean nonBlocking, Map<String, String> parameters) {
            fCorrelationId = correlationId;
            fNonBlocking = nonBlocking;
            fParameters = new HashMap<String, String>(parameters);
        }

        public String toString() {
            return fCorrelationId;
        }
    }

    private String fCorrelationId;
    private final Map<String, String> fParametersIn = new HashMap<String, String>();
    private final Map<String, String> fParametersOut = new HashMap<String, String>();
    private boolean fNextCallNonBlocking;
    private boolean fCalledNonBlocking;
    private String fIncomingCalledByNodeId = "";
    private int fOutgoingCalls;

    /** The thread's correlation id; a new one is made the first time one is needed. */
    public synchronized String getCorrelationID() {
        if (fCorrelationId == null) {
            fCorrelationId = UUID.randomUUID().toString();
        }
        return fCorrelationId;
    }

    synchronized void setCorrelationID(String correlationId) {
        fCorrelationId = correlationId;
    }

    /** One more outgoing call carries the id; returns how many are out. */
    synchronized int countOutgoingCall(int delta) {
        fOutgoingCalls += delta;
        return fOutgoingCalls;
    }

    public synchronized void markNextCrossProcessCallAsNonBlocking() {
        fNextCallNonBlocking = true;
    }

    /** Whether the caller handed this transaction on without waiting for it. */
    public synchronized boolean isCalledNonBlocking() {
        return fCalledNonBlocking;
    }

    public synchronized String getStringParamIn(String key) {
        return fParametersIn.get(key);
    }

    public synchronized String getStringParamOut(String key) {
        return fParametersOut.get(key);
    }

    public synchronized void addParamOut(String key, String value) {
        fParametersOut.put(key, value);
    }

    /** The data to hand to the next process; it takes the non-blocking mark with it. */
    public synchronized SerializableSharedCrossProcessData getOutgoingSerializableInstance() {
        SerializableSharedCrossProcessData out = new SerializableSharedCrossProcessData(getCorrelationID(),
                fNextCallNonBlocking, fParametersOut);
        fNextCallNonBlocking = false;
        return out;
    }

    /** Takes over what the calling process handed on: its id, and its parameters as ours in. */
    public synchronized void syncCache(SerializableSharedCrossProcessData data) {
        fCorrelationId = data.fCorrelationId;
        fCalledNonBlocking = data.fNonBlocking;
        fParametersIn.clear();
        fParametersIn.putAll(data.fParameters);
    }

    public synchronized String getIncomingCalledByNodeId() {
        return fIncomingCalledByNodeId;
    }

    public synchronized void setIncomingCalledByNodeId(String nodeId) {
        fIncomingCalledByNodeId = nodeId;
    }
}
