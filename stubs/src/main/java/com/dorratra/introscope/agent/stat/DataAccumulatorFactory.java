/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's table of every metric that
 * tracers and monitors report, with its kind and value.
 */
package com.dorratra.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

public class DataAccumulatorFactory {

    /** Kinds of metric: a count over the interval, an average over the interval, a current value. */
    public static final String kIntervalCounter = "IntervalCounter";
    public static final String kAverage = "Average";
    public static final String kFluctuatingCounter = "FluctuatingCounter";

    private final Map<String, long[]> fValues = new TreeMap<String, long[]>();
    private final Map<String, String> fKinds = new TreeMap<String, String>();

    /** Adds a count, adds a sample to an average, or sets a current value, by the metric's kind. */
    public synchronized void record(String name, String kind, long value) {
        long[] entry = fValues.get(name);
        if (entry == null) {
            entry = new long[3];
            fValues.put(name, entry);
            fKinds.put(name, kind);
        }
        if (kIntervalCounter.equals(kind)) {
            entry[0] += value;
        } else if (kAverage.equals(kind)) {
            entry[1] += value;
            entry[2]++;
            entry[0] = entry[1] / entry[2];
        } else {
            entry[0] = value;
        }
    }

    /** An integer metric whose setValue sets its current value. */
    public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(final String name) {
        return new IIntegerFluctuatingCounterDataAccumulator() {
            public void IIntegerCounterDataAccumulator_setValue(int value) {
                record(name, kFluctuatingCounter, value);
            }
        };
    }

    /** The metric's value, or null when nothing reported it. */
    public synchronized Long getValue(String name) {
        long[] entry = fValues.get(name);
        return entry == null ? null : Long.valueOf(entry[0]);
    }

    public synchronized String getKind(String name) {
        return fKinds.get(name);
    }

    public synchronized Map<String, Long> getValues() {
        Map<String, Long> values = new TreeMap<String, Long>();
        for (Map.Entry<String, long[]> entry : fValues.entrySet()) {
            values.put(entry.getKey(), Long.valueOf(entry.getValue()[0]));
        }
        return values;
    }
}
