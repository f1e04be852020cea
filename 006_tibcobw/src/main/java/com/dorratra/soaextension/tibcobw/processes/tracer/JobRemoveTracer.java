/*
 * Reports metrics for a job as it is removed, using a per-thread flag so that only every second
 * call on a thread does the work. On that call, callJobFinish reads the job's variables map
 * through a reflected field cached in a static. If the map holds the job's start-time key, it
 * first walks the current track's full task name to report each sub-process still recorded in the
 * map, then reports the job under its own component name. processMetrics registers four global
 * gatherers per component, updates them with the elapsed time, a response count and a concurrency
 * decrease, and sends an error snapshot that marks the component as killed.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Tracer on job removal. On the second call per thread it reports the metrics of the job's
 * still open sub-processes and of the job itself as a killed process.
 */
public class JobRemoveTracer extends ATibcoSingleInstanceTracer {

    /**
     * Prefix for the keys under which sub-process start times are looked up in the job's variables
     * map; ifTrackExist appends the sub-process name to it, and the full key also serves as the
     * metric component.
     */
    private static final String K_PATH_SUBPROCSTART = "Tibco|Processes|Subprocesses|";
    private static final String K_SUPROCESS_START_CHAR = ">";

    /**
     * Appended to the component name to form the error message, so a component X yields "X:Process
     * Killed".
     */
    private static final String K_ERROR_MSG = ":Process Killed";

    /**
     *
     * this is standard constructor
     *
     * @param agent  - ITT Agent
     * @param parameters - Attribute Listing which has all parameters used for probe building etc.
     * @param probe -Probe identification
     * @param sampleTracedObject - actual traced object which creates stack element
     */
    public JobRemoveTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData parm2) {
        //not implemented
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData parm2) {
        // The flag starts false on each thread, so the first call only sets it and the second call
        // reports; calls are therefore handled in pairs per thread.
        if (JobThreadlocal.isEnd()) {
            try {
                // A TibcoPPException raised here is only logged at debug level and does not reach
                // the caller.
                callJobFinish(parm2);
            } catch (TibcoPPException e) {
                if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                    TibcoBWUtils.getLogger().debug(e.getMessage());
                }
            }
            // Removing the thread-local value restores its initial false, and this runs even after
            // a failure, so the next call on this thread starts a fresh pair.
            JobThreadlocal.removeEndTh();
        } else {
            JobThreadlocal.setEnd(true);
        }
    }

    private void callJobFinish(InvocationData data) throws TibcoPPException {
        // Get the job object, we use this to gain access to variablesMap.
        Object objJob = data.getInvocationParameterAsObject(0);
        // Component name for the job's own metrics; sub-processes are reported under their
        // prefixed keys instead.
        String component = formatParameterizedName(data);

        // Get start time for the job.
        HashMap variablesMap = null;
        try {
            variablesMap = getJobHashMap(objJob);
            // A job with no map, or whose map lacks the start-time key, is skipped entirely,
            // including its sub-processes. The stored value must be a decimal millisecond string,
            // because processMetrics parses it with Long.parseLong.
            if (variablesMap != null && variablesMap.containsKey("com.dorratra.soaextension.tibcobw.BPstarttimeKey")) {
                // Sub-processes are reported before the job itself, so their killed-process errors
                // are sent first.
                Object track = TibcoReflectionCache.getMGetCurrentTrack(objJob);
                ifTrackExist(track, variablesMap, data);
                String st = (String) variablesMap.get("com.dorratra.soaextension.tibcobw.BPstarttimeKey");
                processMetrics(component, st, data);
            }
        } catch (Exception e) {
            // Any failure in this block, including a bad cast or a bad number format, is wrapped
            // with the tracer name as prefix.
            throw new TibcoPPException(TRACER_NAME, e.getMessage());
        }

    }

    /**
     * Peels nested sub-process names off the full task name from the right. Each pass takes the
     * text between the last '>' and the last '/', then cuts the name at that '>'. Example:
     * "p1/x>p2/y" has '>' at 4 and '/' at 7, so "p2" is taken and the name becomes "p1/x", which
     * ends the loop. If no '/' follows the last '>', substring throws and callJobFinish wraps the
     * exception. Only names whose prefixed key exists in the map are reported.
     */
    private void ifTrackExist(Object track, HashMap variablesMap, InvocationData data)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (track != null) {
            Object objFullTaskName = TibcoReflectionCache.getMGetFullTaskName(track);
            if (objFullTaskName != null) {
                String taskName = (String) objFullTaskName;
                while (taskName.contains(K_SUPROCESS_START_CHAR)) {
                    String subcompname = K_PATH_SUBPROCSTART;
                    int startindex = taskName.lastIndexOf('>');
                    int lastindex = taskName.lastIndexOf('/');
                    String tempProcname = taskName.substring(startindex + 1, lastindex);
                    taskName = taskName.substring(0, startindex);
                    subcompname += tempProcname;
                    Object substarttime = variablesMap.get(subcompname);
                    if (substarttime != null) {
                        processMetrics(subcompname, (String) substarttime, data);
                    }
                }
            }
        }

    }

    private static final String TRACER_NAME = "JobRemoveTracer: ";

    /**
     * Field holding the job's variables map. It is resolved from the class of the first job seen
     * and then reused for every later job; Field.get fails for an object that is not of the
     * declaring class, and getJobHashMap wraps that failure in TibcoPPException.
     */
    private static Field jobVariablesField = null;

    private static Field getJobVariablesField() {
        return jobVariablesField;
    }

    private static void setJobVariablesField(Field jobVariablesField) {
        JobRemoveTracer.jobVariablesField = jobVariablesField;
    }

    private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
        HashMap variablesMap = null;
        try {
            if (getJobVariablesField() == null) {
                Class clazz = createdJobObject.getClass();
                setJobVariablesField(TibcoReflectionCache.getFieldReflection(KConstants.KF_JOB_M, clazz, true));
            }
            variablesMap = (HashMap) jobVariablesField.get(createdJobObject);
        } catch (Exception e) {
            throw new TibcoPPException(TRACER_NAME, e.getMessage());
        }
        return variablesMap;
    }

    /**
     * st is the start time as a decimal string of milliseconds. Example: st "1000" with a removal
     * that starts at 1250 gives an elapsed time of 250 ms.
     */
    private void processMetrics(String component, String st, InvocationData data) {
        // The removal call's wall-clock start serves as the end time of the job or sub-process. A
        // non-numeric st throws NumberFormatException here, which callJobFinish wraps.
        long startTime = Long.parseLong(st);
        long endTime = data.getWallClockStartTime();
        long elapsedTime = endTime - startTime;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        // AVG Response time
        AgentMetric responseTimeMetric = getDataAccumulatorFactory().safeGetMetricOfType(
                component + ":Average Response Time (ms)", 1025,
                "Invalid Names:Invalid name given for an integer duration metric");

        // Each block below builds a repository and registers it for its metric before
        // getGlobalGatherer reads the gatherer back for the updates at the end, so registration
        // must come first.
        AverageMetricGathererWrapper timerWrapper = AverageMetricGathererWrapper.getFactory(true);
        IRepository newResponseTimeRepository = new SharedDataStructure2(timerWrapper);

        AAgentMetricArray responseTimeAAgentMetricArray = AAgentMetricArray.getInstance(responseTimeMetric);
        WilyTransactionStructure.putIntoGlobalGathererIfAbsent(responseTimeAAgentMetricArray,
                newResponseTimeRepository);

        // Responses Per Interval
        AgentMetric responsePerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType(
                component + ":Responses Per Interval",
                8194,
                "Invalid Names:Invalid name given for a long interval counter metric");

        CountMetricGathererWrapper responsePerIntervalWrapper = CountMetricGathererWrapper.getFactory(true);
        IRepository newPerIntervalRepository = new SharedDataStructure2(responsePerIntervalWrapper);

        AAgentMetricArray responsePerIntervalAAgentMetricArray = AAgentMetricArray
                .getInstance(responsePerIntervalMetric);
        WilyTransactionStructure.putIntoGlobalGathererIfAbsent(responsePerIntervalAAgentMetricArray,
                newPerIntervalRepository);

        // ConcInvokes

        AgentMetric concurrentInvocationMetric = getDataAccumulatorFactory()
                .safeGetMetricOfType(component + ":Concurrent Invocations",
                        257,
                        "Invalid Names:Invalid name given for an integer fluctuating counter metric");

        CountMetricGathererWrapper concurrentWrapper = CountMetricGathererWrapper.getFactory(false);
        // Unlike the other three metrics, concurrent invocations use SharedDataStructure3 and a
        // factory created with false; the update below applies the decreaser, lowering the count
        // as the job is removed.
        IRepository newConcurrentRepository = new SharedDataStructure3(concurrentWrapper);

        AAgentMetricArray concurrentInvocationAAgentMetricArray = AAgentMetricArray
                .getInstance(concurrentInvocationMetric);
        WilyTransactionStructure.putIntoGlobalGathererIfAbsent(concurrentInvocationAAgentMetricArray,
                newConcurrentRepository);

        // Errors Per Interval
        AgentMetric errorsPerIntervalMetric = getDataAccumulatorFactory()
                .safeGetMetricOfType(component + ":" + "Errors Per Interval",
                        8194,
                        "Invalid Names:Invalid name given for a long interval counter metric");

        CountMetricGathererWrapper errorsWrapper = CountMetricGathererWrapper.getFactory(true);
        IRepository newErrorsRepository = new SharedDataStructure2(errorsWrapper);

        AAgentMetricArray errorsPerIntervalAAgentMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);
        WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorsPerIntervalAAgentMetricArray,
                newErrorsRepository);

        // Only the response-time update carries the elapsed value; the other updates pass 0L
        // together with the same start and end times.
        WilyTransactionStructure.getGlobalGatherer(responseTimeAAgentMetricArray).update(
                BlamePointTracer.getUpdater(), elapsedTime, startTime, endTime);
        WilyTransactionStructure.getGlobalGatherer(responsePerIntervalAAgentMetricArray).update(
                BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
        WilyTransactionStructure.getGlobalGatherer(concurrentInvocationAAgentMetricArray).update(
                BlamePointTracer.getDecreaser(), 0L, startTime, endTime);

        // For a sub-process p2 the message reads "Tibco|Processes|Subprocesses|p2:Process Killed".
        final String errorMessage = component + K_ERROR_MSG;
        // The error snapshot is sent and the current transactions are marked with the same message
        // before the errors counter is increased.
        ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
        ErrorFeature.decorateTransactionsWithError(data, errorMessage);
        if (isDebugEnabled) {
            TibcoBWUtils.getLogger().debug(TRACER_NAME + errorMessage);
        }
        WilyTransactionStructure.getGlobalGatherer(errorsPerIntervalAAgentMetricArray).update(
                BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
    }


}
