/*
 * Plain stand-in of the APM agent's API (not its code): the values that travel with a call between
 * processes. Incoming values are those the transaction arrived with; outgoing ones are set by tracers
 * and, when the call leaves, completed by the registered callbacks and read (a provider is asked for
 * its key then). Between threads of one process the outgoing values (with the correlation id) travel
 * as a serializable instance that the other thread's data takes over as its incoming ones; a call
 * marked non-blocking tells the other side so in NBThreadTxn.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ThreadState;

public class SharedCrossProcessData {

    /** Keys of the incoming values that carry the transaction's correlation. */
    public static final String kCorrelationIdKey = "CorrelationID";
    public static final String kSequenceIdKey = "SequenceID";
    public static final String kCalledByNodeIdKey = "CalledByNodeID";

    /** Key of the outgoing value that tells the called side it was not waited for. */
    public static final String kNonBlockingKey = "NBThreadTxn";

    /** The values a transaction hands to another thread. */
    public static class SerializableSharedCrossProcessData implements Serializable {

        private static final long serialVersionUID = 1L;

        final LinkedHashMap<String, Object> fValues;

        SerializableSharedCrossProcessData(Map<String, Object> values) {
            fValues = new LinkedHashMap<String, Object>(values);
        }

        public String toString() {
            return String.valueOf(fValues);
        }
    }

    public interface ICrossProcessDataCallBack {
        void prepareOptionalParameters(SharedCrossProcessData data);
    }

    private static final List<ICrossProcessDataCallBack> kCallbacks = new CopyOnWriteArrayList<ICrossProcessDataCallBack>();

    private final Map<String, Object> fIn;
    private final Map<String, Object> fOut = new LinkedHashMap<String, Object>();

    public SharedCrossProcessData(Map<String, Object> incoming) {
        fIn = incoming == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(incoming);
    }

    public static void addCrossProcessDataCallback(ICrossProcessDataCallBack callback) {
        kCallbacks.add(callback);
    }

    public String getStringParamIn(String key) {
        Object value = fIn.get(key);
        return value instanceof String ? (String) value : null;
    }

    public List getListParamIn(String key) {
        Object value = fIn.get(key);
        return value instanceof List ? (List) value : null;
    }

    public synchronized String getStringParamOut(String key) {
        Object value = fOut.get(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized List getListParamOut(String key) {
        Object value = fOut.get(key);
        return value instanceof List ? (List) value : null;
    }

    public synchronized Object getObjectParamOut(String key) {
        return fOut.get(key);
    }

    public synchronized void addParamOut(String key, String value) {
        fOut.put(key, value);
    }

    public synchronized void addParamOut(String key, ArrayList value) {
        fOut.put(key, value);
    }

    public synchronized void addParamOut(String key, CrossCorrelationStringParameterProvider provider) {
        fOut.put(key, provider);
    }

    public synchronized void removeParamOut(String key) {
        fOut.remove(key);
    }

    public String getCorrelationID() {
        return getStringParamIn(kCorrelationIdKey);
    }

    /** The sequence id the transaction came in with, or null. */
    public SequenceId getSeqID() {
        String id = getStringParamIn(kSequenceIdKey);
        return id == null ? null : new SequenceId(id);
    }

    public String getIncomingCalledByNodeId() {
        return getStringParamIn(kCalledByNodeIdKey);
    }

    public void setIncomingCalledByNodeId(String nodeId) {
        fIn.put(kCalledByNodeIdKey, nodeId);
    }

    /** The transaction adopts the correlation id an incoming call brought (see CorrelationId). */
    public void setCorrelationID(String correlationId) {
        fIn.put(kCorrelationIdKey, correlationId);
    }

    /** True when the call came in with cross-process values. */
    public boolean getDependencyPropagationFlag() {
        return !fIn.isEmpty();
    }

    /** What a call leaving now carries: the callbacks run, then each value is read (providers asked). */
    public Map<String, Object> prepareOutgoing() {
        for (ICrossProcessDataCallBack callback : kCallbacks) {
            callback.prepareOptionalParameters(this);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        synchronized (this) {
            for (Map.Entry<String, Object> entry : fOut.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof CrossCorrelationStringParameterProvider) {
                    value = ((CrossCorrelationStringParameterProvider) value).getParam(entry.getKey());
                } else if (value instanceof List) {
                    value = new ArrayList<Object>((List) value);
                }
                if (value != null) {
                    result.put(entry.getKey(), value);
                }
            }
        }
        return result;
    }

    /** The next call leaving the transaction is not waited for. */
    public void markNextCrossProcessCallAsNonBlocking() {
        addParamOut(kNonBlockingKey, "true");
    }

    /**
     * The outgoing values with the transaction's correlation id (the incoming one, else the thread's id)
     * and the caller's node: the component the values leave from (none: empty).
     */
    public SerializableSharedCrossProcessData getOutgoingSerializableInstance() {
        Map<String, Object> values = prepareOutgoing();
        String id = getCorrelationID();
        values.put(kCorrelationIdKey, id != null ? id : ThreadState.get().getTransactionId());
        String caller = ThreadState.get().getCurrentComponent();
        values.put(kCalledByNodeIdKey, caller != null ? caller : "");
        synchronized (this) {
            fOut.remove(kNonBlockingKey);
        }
        return new SerializableSharedCrossProcessData(values);
    }

    /** Takes over what another thread's transaction handed on as this one's incoming values. */
    public synchronized void syncCache(SerializableSharedCrossProcessData data) {
        fIn.clear();
        fIn.putAll(data.fValues);
    }
}
