/*
 * Closes the timing of a sub-process call at the end of its trace. It reads the job's variables
 * map by reflection from the first invocation parameter, takes out the start time stored under the
 * component name, and writes the map back. It then updates the start blame point's timer and
 * per-interval repositories with the span from that start to the finish time. Next it lowers a
 * shared concurrency count for the component and writes the new count to the
 * concurrent-invocations repository. At trace start it registers itself as the parameter callback
 * that adds the business process name.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a SubProcess Finish HC2 BlamePoint Tracer.
 */

public class SubprocessFinishTracer extends BlamePointTracer
    implements IInvocationDataParameterCallback {

    private static final String TRACER_NAME = "JobCourierTracer: ";


    /**
     * Writes the map back through the same reflected field; reflection errors are wrapped with the
     * tracer name.
     */
    private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException {
        try {
            TibcoReflectionCache.getFJobM(createdJobObject).set(createdJobObject, variablesMap);
        } catch (Exception e) {
            throw new TibcoPPException(TRACER_NAME, e.getMessage());
        }
    }
    private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
        HashMap variablesMap = null;
        try {
            variablesMap = (HashMap) TibcoReflectionCache.getFJobM(createdJobObject).get(createdJobObject);
        } catch (Exception e) {
            throw new TibcoPPException(TRACER_NAME, e.getMessage());
        }
        return variablesMap;
    }

    public SubprocessFinishTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                               Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
        String businessProcessName =
            (String) data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
        // A null or empty name adds no parameter.
        if (businessProcessName != null && businessProcessName.length() > 0) {
            params.put("businessprocess", businessProcessName);
        }
    }

    protected void updateCustomMetricsIfAny(String st, WilyTransactionElement start, InvocationData data) {
        long startTime = Long.parseLong(st);

        // Example: a stored "1000" and a finish time of 1400 give an elapsed time of 400, sent to
        // the timer repository; the per-interval repository gets a count with value 0.
        long endTime = data.getWallClockFinishTime();
        long elapsed = endTime - startTime;
        int hashcode = data.hashCode();

        IRepository rep = start.getTimerRepository();
        // Either repository may be null on the start element, and that metric is then skipped.
        if (rep != null) {
            rep.update(BlamePointTracer.getUpdater(), elapsed, endTime, hashcode);
        }

        rep = start.getPerIntervalRepository();
        if (rep != null) {
            rep.update(BlamePointTracer.getIncreaser(), 0, endTime, hashcode);
        }
    }

    @Override
    public void doOnEndTrace(final int tracerIndex, final IStackElement dataElement,
                             final ITransactionElement element) {

        WilyTransactionElement we = (WilyTransactionElement) element;
        InvocationData data = (InvocationData) dataElement;

        WilyTransactionElement start = (WilyTransactionElement) we.getStartTraceBlamePoint();

        Object objcreatedJob = data.getInvocationParameterAsObject(0);
        String component = data.getComponentNameAt(tracerIndex);
        HashMap variablesMap = null;
        try {
            variablesMap = getJobHashMap(objcreatedJob);
            // Removing the entry lets a later start of the same component store a fresh time,
            // because SubprocessStartTracer writes one only when the key is absent. Without a
            // stored time, no timer or per-interval update happens.
            if (variablesMap != null && variablesMap.containsKey(component)) {
                String st = (String) variablesMap.get(component);
                variablesMap.remove(component);
                setJobHashMap(objcreatedJob, variablesMap);
                updateCustomMetricsIfAny(st, start, data);
            }
            long endTime = data.getWallClockFinishTime();
            // The concurrency decrement runs whether or not a start time was found, as long as the
            // start element has a concurrent-invocations repository. The new count is written as a
            // value through the non-combining updater.
            IRepository cin = start.getConcurrentInvocations();
            int hashcode = data.hashCode();
            if (cin != null) {
                int count = TibcoReflectionCache.decreamentCICount(component);
                cin.update(BlamePointTracer.getNonCombiningUpdater(), count, endTime, hashcode);
            }
        } catch (TibcoPPException e) {
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(e.getMessage());
            }
        }

    }

    @Override
    public void doOnStartTrace(final int tracerIndex, final IStackElement elementData,
                                  final ITransactionElement element) {
        InvocationData data = (InvocationData) elementData;
        data.setStartCursorAt(element, tracerIndex);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
        // Registered before the base start logic so that this invocation's parameters can include
        // the business process name.
        invocationdata.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationdata);
    }

    protected long getFilterEnablerBit() {
        return 8;
    }

}
