/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's table of every metric that
 * tracers and monitors report, with its kind and value. The accumulators it hands out write into it.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.ESEException;

import java.util.Map;
import java.util.TreeMap;

public class DataAccumulatorFactory {

    /** Kinds of metric: a count over the interval, an average over the interval, a current value, a text. */
    public static final String kIntervalCounter = "IntervalCounter";
    public static final String kAverage = "Average";
    public static final String kFluctuatingCounter = "FluctuatingCounter";
    public static final String kStringEvent = "StringEvent";

    /** Metric types as the tracers give them: a duration average, a fluctuating count, an interval count. */
    public static final int kIntegerDurationType = 1025;
    public static final int kIntegerFluctuatingType = 257;
    public static final int kLongIntervalCounterType = 8194;

    private final Map<String, long[]> fValues = new TreeMap<String, long[]>();
    private final Map<String, String> fKinds = new TreeMap<String, String>();
    private final Map<String, String> fStrings = new TreeMap<String, String>();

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

    /** Moves a current value by delta (a fluctuating count goes up or down). */
    public synchronized void add(String name, long delta) {
        Long value = getValue(name);
        record(name, kFluctuatingCounter, (value == null ? 0 : value.longValue()) + delta);
    }

    public synchronized void recordString(String name, String value) {
        fStrings.put(name, value);
        fKinds.put(name, kStringEvent);
    }

    public synchronized void removeMetric(String name) {
        fValues.remove(name);
        fKinds.remove(name);
        fStrings.remove(name);
    }

    /** The metric's value, or null when nothing reported it. */
    public synchronized Long getValue(String name) {
        long[] entry = fValues.get(name);
        return entry == null ? null : Long.valueOf(entry[0]);
    }

    public synchronized String getString(String name) {
        return fStrings.get(name);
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

    /** The text metrics, by name. */
    public synchronized Map<String, String> getStrings() {
        return new TreeMap<String, String>(fStrings);
    }

    /** The kind a metric type stands for. */
    public static String kindOf(int type) {
        switch (type) {
            case kIntegerDurationType: return kAverage;
            case kLongIntervalCounterType: return kIntervalCounter;
            default: return kFluctuatingCounter;
        }
    }

    /** A metric name is resource:metric, neither part empty. */
    private static boolean isValidName(String name) {
        int colon = name == null ? -1 : name.lastIndexOf(':');
        return colon > 0 && colon < name.length() - 1;
    }

    /** The metric of that name and type, or of the fallback name when the name is not valid. */
    public AgentMetric safeGetMetricOfType(String name, int type, String invalidNameFallback) {
        return new AgentMetric(isValidName(name) ? name : invalidNameFallback, type);
    }

    /** Throws when another kind of metric already holds the name. */
    public synchronized ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name)
            throws ESEException {
        String kind = fKinds.get(name);
        if (kind != null && !kIntervalCounter.equals(kind)) {
            throw new ESEException(name + " is a " + kind + " metric");
        }
        return new Accumulator(name, kIntervalCounter);
    }

    public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
        return new Accumulator(name, kIntervalCounter);
    }

    public ILongIntervalCounterDataAccumulator safeGetBackendLongIntervalCounterDataAccumulator(String name) {
        return new Accumulator(name, kIntervalCounter);
    }

    public ILongIntervalCounterDataAccumulator safeGetFrontendLongIntervalCounterDataAccumulator(String name) {
        return new Accumulator(name, kIntervalCounter);
    }

    public IIntegerAggregatingDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
        return new Accumulator(name, kAverage);
    }

    public IIntegerAggregatingDataAccumulator safeGetBackendIntegerAverageDataAccumulator(String name) {
        return new Accumulator(name, kAverage);
    }

    public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return new Accumulator(name, kAverage);
    }

    /** An integer metric whose setValue sets its current value. */
    public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return new Accumulator(name, kFluctuatingCounter);
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerFluctuatingCounterDataAccumulator(String name) {
        return new Accumulator(name, kFluctuatingCounter);
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(
            String name) {
        return new Accumulator(name, kFluctuatingCounter);
    }

    public ILongCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
        return new Accumulator(name, kFluctuatingCounter);
    }

    public IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String name) {
        return new Accumulator(name, kStringEvent);
    }

    /** One metric of the table, as the tracers and monitors write it. */
    private class Accumulator implements ILongIntervalCounterDataAccumulator, IIntegerAggregatingDataAccumulator,
            ILongAggregatingDataAccumulator, IIntegerFluctuatingCounterDataAccumulator, ILongCounterDataAccumulator,
            IStringEveryEventDataAccumulator {

        private final String fName;
        private final String fKind;

        Accumulator(String name, String kind) {
            fName = name;
            fKind = kind;
        }

        public boolean IDataAccumulator_isShutOff() {
            return false;
        }

        public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
            record(fName, fKind, 1);
        }

        public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
            record(fName, fKind, value);
        }

        public void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
            record(fName, fKind, value);
        }

        public void IIntegerCounterDataAccumulator_setValue(int value) {
            record(fName, fKind, value);
        }

        public void IIntegerFluctuatingCounterDataAccumulator_increment() {
            add(fName, 1);
        }

        public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
            add(fName, -1);
        }

        public void ILongCounterDataAccumulator_setValue(long value) {
            record(fName, fKind, value);
        }

        public void IStringEveryEventDataAccumulator_addString(String value) {
            recordString(fName, value);
        }
    }
}
