/*
 * Records when a sub-process starts, at the end of the start call's trace. The parent job is the
 * invocation object. Its variables map is read by reflection, created if null, and given the
 * call's finish wall-clock time as a decimal string under the component name when no entry exists
 * yet. A shared concurrency count for the component is then raised. SubprocessFinishTracer later
 * removes that entry and lowers the count, reading the map from its first invocation parameter, so
 * both must reach the same job object.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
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
 * This is a SubProcess Start HC2 BlamePoint Tracer. This tracer stores the start time of each sub process in
 * the invoking Job's <code>variableMap</code>.
 * <p/>
 */

public class SubprocessStartTracer extends BlamePointTracer
        implements IInvocationDataParameterCallback {

    private static final String TRACER_NAME = "SubprocessStartTracer: ";


    private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
        HashMap variablesMap = null;
        try {
            variablesMap = (HashMap) TibcoReflectionCache.getFJobM(createdJobObject).get(createdJobObject);
        } catch (Exception e) {
            throw new TibcoPPException(TRACER_NAME, e.getMessage());
        }
        return variablesMap;
    }
    private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoPPException {
        try {
            TibcoReflectionCache.getFJobM(createdJobObject).set(createdJobObject, variablesMap);
        } catch (Exception e) {
            throw new TibcoPPException(TRACER_NAME, e.getMessage());
        }
    }

    public SubprocessStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                               Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    protected void updateCustomMetricsIfAnywithTracerIndex(WilyTransactionElement wte, InvocationData data, int index) {
        String component = data.getComponentNameAt(index);
        Object objparentJob = data.getInvocationObject();
        try {
            HashMap variablesMap = getJobHashMap(objparentJob);
            // A missing map is replaced by a new one, which always lacks the key, so it is written
            // back to the job below.
            if (variablesMap == null) {
                variablesMap = new HashMap();
            }
            // An existing entry is kept, so a repeated start before the matching finish keeps the
            // earlier time.
            if (!variablesMap.containsKey(component)) {
                // Example: a start call finishing at 5000 stores "5000", which the finish tracer
                // later parses with Long.parseLong.
                long sttime = data.getWallClockFinishTime(); // This sub-job starts at.
                variablesMap.put(component, String.valueOf(sttime));
                setJobHashMap(objparentJob, variablesMap);
            }
            // The count is raised even when the entry already existed; a reflection failure above
            // skips this step.
            TibcoReflectionCache.increamentCICount(component);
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
    public void doOnEndTrace(final int tracerIndex, final IStackElement elementData, final ITransactionElement element) {

        WilyTransactionElement we = (WilyTransactionElement) element;
        InvocationData data = (InvocationData) elementData;

        WilyTransactionElement start = (WilyTransactionElement) we.getStartTraceBlamePoint();
        updateCustomMetricsIfAnywithTracerIndex(start, data, tracerIndex);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
        invocationdata.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationdata);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
        String businessProcessName =
                (String) data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
        // The name is logged at debug level even when it is null; a null or empty name adds no
        // parameter.
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        if (isDebugEnabled) {
            TibcoBWUtils
                    .getLogger()
                    .debug(TRACER_NAME + "ProcessName for SOA TT Filter = " + businessProcessName);
        }
        if (businessProcessName != null && businessProcessName.length() > 0) {
            params.put("businessprocess", businessProcessName);
        }
    }

    protected long getFilterEnablerBit() {
        return 8;
    }

}
