/*
 * Plain stand-in of the APM agent's API (not its code): a concurrent map whose entries age out. Once
 * aging is started on a heartbeat, every check removes the entries put longer ago than the aging time
 * (by the heartbeat's clock). An aging time of 0 or less ages nothing.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentAgingThreadLocalHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private final transient Map<Object, Long> fPutTimes = new ConcurrentHashMap<Object, Long>();
    private transient IntervalHeartbeat fHeartbeat;
    private transient ITimestampedRunnable fCheck;

    public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback,
            boolean useThreadLocal, long agingTime, long checkFrequency) {
        startAging(heartbeat, agingTime, checkFrequency);
    }

    public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal) {
    }

    public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal,
            int numberOfProcessors, int size) {
    }

    public V putAged(K key, V value) {
        IntervalHeartbeat heartbeat = fHeartbeat;
        fPutTimes.put(key, Long.valueOf(heartbeat == null ? 0L : heartbeat.now()));
        return put(key, value);
    }

    public V remove(Object key) {
        fPutTimes.remove(key);
        return super.remove(key);
    }

    /** Starts (or restarts) aging; entries put before count from now. */
    public synchronized void startAging(IntervalHeartbeat heartbeat, final long agingTime, long checkFrequency) {
        if (fHeartbeat != null && fCheck != null) {
            fHeartbeat.removeBehavior(fCheck);
        }
        fHeartbeat = heartbeat;
        fCheck = null;
        if (heartbeat == null || agingTime <= 0) {
            return;
        }
        for (Map.Entry<Object, Long> entry : fPutTimes.entrySet()) {
            entry.setValue(Long.valueOf(heartbeat.now()));
        }
        fCheck = new ITimestampedRunnable() {
            public void ITimestampedRunnable_execute(long nowInMillis) {
                for (Iterator<Map.Entry<Object, Long>> i = fPutTimes.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<Object, Long> entry = i.next();
                    if (nowInMillis - entry.getValue().longValue() >= agingTime) {
                        ConcurrentAgingThreadLocalHashMap.super.remove(entry.getKey());
                        i.remove();
                    }
                }
            }
        };
        heartbeat.addBehavior(fCheck, "Aging check", true, (int) Math.min(checkFrequency, Integer.MAX_VALUE), false);
    }
}
