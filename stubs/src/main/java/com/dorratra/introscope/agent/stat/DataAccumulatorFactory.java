/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's table of every metric that
 * tracers and monitors report, with its kind and value, and the accumulators that report to it.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import java.util.Map;
import java.util.TreeMap;

public class DataAccumulatorFactory {

    /** Kinds of metric: a count over the interval, an average over the interval, a current value. */
    public static final String kIntervalCounter = "IntervalCounter";
    public static final String kAverage = "Average";
    public static final String kFluctuatingCounter = "FluctuatingCounter";
    public static final String kStringEvent = "StringEvent";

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

    /** The kind of a metric of the given type (see AgentMetric). */
    public static String kindOf(int type) {
        return type == AgentMetric.kLongIntervalCounter ? kIntervalCounter
                : type == AgentMetric.kIntegerFluctuatingCounter ? kFluctuatingCounter : kAverage;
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

    public synchronized void removeMetric(String name) {
        fValues.remove(name);
        fKinds.remove(name);
        fStrings.remove(name);
    }

    /** A text metric: its last value. */
    public synchronized void recordString(String name, String value) {
        fStrings.put(name, value);
        fKinds.put(name, kStringEvent);
    }

    public synchronized String getString(String name) {
        return fStrings.get(name);
    }

    public synchronized Map<String, String> getStrings() {
        return new TreeMap<String, String>(fStrings);
    }

    /** A metric name is "resource:metric", both parts present. */
    private synchronized Accumulator get(String name, String kind)
            throws BadlyFormedNameException, ConflictingTypesException {
        int colon = name == null ? -1 : name.lastIndexOf(':');
        if (colon <= 0 || colon == name.length() - 1) {
            throw new BadlyFormedNameException("Badly formed metric name: " + name);
        }
        String existing = fKinds.get(name);
        if (existing != null && !existing.equals(kind)) {
            throw new ConflictingTypesException(name + " is a " + existing + ", not a " + kind);
        }
        return new Accumulator(name, kind, false);
    }

    /** Like get, but a bad request gives a shut-off accumulator that reports nothing. */
    private Accumulator safeGet(String name, String kind) {
        try {
            return get(name, kind);
        } catch (Exception e) {
            return new Accumulator(name, kind, true);
        }
    }

    public ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name)
            throws BadlyFormedNameException, ConflictingTypesException {
        return get(name, kIntervalCounter);
    }

    public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
        return safeGet(name, kIntervalCounter);
    }

    public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return safeGet(name, kAverage);
    }

    public IIntegerAggregatingDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
        return safeGet(name, kAverage);
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return safeGet(name, kFluctuatingCounter);
    }

    public ILongIntervalCounterDataAccumulator safeGetBackendLongIntervalCounterDataAccumulator(String name) {
        return safeGet(name, kIntervalCounter);
    }

    public ILongIntervalCounterDataAccumulator safeGetFrontendLongIntervalCounterDataAccumulator(String name) {
        return safeGet(name, kIntervalCounter);
    }

    public IIntegerAggregatingDataAccumulator safeGetBackendIntegerAverageDataAccumulator(String name) {
        return safeGet(name, kAverage);
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerFluctuatingCounterDataAccumulator(String name) {
        return safeGet(name, kFluctuatingCounter);
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(
            String name) {
        return safeGet(name, kFluctuatingCounter);
    }

    /** A long metric whose setValue sets its current value. */
    public ILongCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
        return safeGet(name, kFluctuatingCounter);
    }

    public IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String name) {
        return safeGet(name, kStringEvent);
    }

    /** The metric, or the metric under the fallback name its caller gives when the name or type is refused. */
    public AgentMetric safeGetMetricOfType(String name, int type, String invalidNameFallback) {
        try {
            get(name, kindOf(type));
            return new AgentMetric(name, type);
        } catch (Exception e) {
            return new AgentMetric(invalidNameFallback, type);
        }
    }

    private class Accumulator implements ILongIntervalCounterDataAccumulator, ILongAggregatingDataAccumulator,
            IIntegerAggregatingDataAccumulator, IIntegerFluctuatingCounterDataAccumulator, ILongCounterDataAccumulator,
            IStringEveryEventDataAccumulator {

        private final String fName;
        private final String fKind;
        private final boolean fShutOff;

        Accumulator(String name, String kind, boolean shutOff) {
            fName = name;
            fKind = kind;
            fShutOff = shutOff;
        }

        public boolean IDataAccumulator_isShutOff() {
            return fShutOff;
        }

        private void report(long value) {
            if (!fShutOff) {
                record(fName, fKind, value);
            }
        }

        public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
            report(1);
        }

        public void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
            report(value);
        }

        public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
            report(value);
        }

        public void IIntegerCounterDataAccumulator_setValue(int value) {
            report(value);
        }

        public void ILongCounterDataAccumulator_setValue(long value) {
            report(value);
        }

        public void IStringEveryEventDataAccumulator_addString(String value) {
            if (!fShutOff) {
                recordString(fName, value);
            }
        }

        public void IIntegerFluctuatingCounterDataAccumulator_increment() {
            synchronized (DataAccumulatorFactory.this) {
                Long now = getValue(fName);
                report((now == null ? 0 : now.longValue()) + 1);
            }
        }

        public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
            synchronized (DataAccumulatorFactory.this) {
                Long now = getValue(fName);
                report((now == null ? 0 : now.longValue()) - 1);
            }
        }
    }
}
