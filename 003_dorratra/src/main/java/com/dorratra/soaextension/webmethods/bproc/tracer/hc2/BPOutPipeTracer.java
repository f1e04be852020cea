/*
 * Copies a step-tracking map, keyed by step id, into the output pipeline of a webMethods
 * business-process call and keeps the shared BPCache state in step with it. On each start,
 * parameter 2 supplies a raw step id, and a changed id resets the cache's step ids and flags. When
 * a subprocess end is pending, parameter 4's target step can mark the cached step as intermediate.
 * Last, the map under "com_dorratra_wm_pmap" in the IData from parameter 5 is inserted, re-put or
 * trimmed, depending on those flags. All work happens at start; the finish and transaction
 * callbacks are empty.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.bproc.nameformatter.BPStepFormatter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class BPOutPipeTracer extends ASingleInstanceTracerFactoryHC {
    /**
     * Name of the field read by reflection from invocation parameter 4.
     */
    private static final String TARGET_STEP_ID = "targetStepId";
    /**
     * Prefix removed from raw step ids before they are cached as the working id; its 7 characters
     * match the substring offset in setStepIdToCache.
     */
    private static final String PRETDE = "PRETDE_";

    public BPOutPipeTracer(IAgent agent,AttributeListing parameters,ProbeIdentification probe, Object sampleTracedObj) {
        super(agent, parameters, probe, sampleTracedObj);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
        try {
            Object idataObj = null;
            // Parameter 5 is later passed as the com.wm.data.IData argument of the put calls;
            // parameter 2 must be a String, or the cast throws and the rest of the start is
            // skipped.
            idataObj = invocation.getInvocationParameterAsObject(5);
            String orisid = (String) invocation.getInvocationParameterAsObject(2);
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace sid from invocation parameter is" + orisid);
            // The reset runs on the first call, when no step id is cached, or when the raw id
            // changes; repeated calls for the same step keep flags set earlier, such as one raised
            // by the subprocess check.
            if (BPCache.getStepsId() == null || !BPCache.getOriStepID().equals(orisid)) {
                setStepIdToCache(orisid);
            }
            // This check runs after any reset, and a reset clears the subprocess-end flag, so a
            // call that starts a new step never does the subprocess check.
            if (BPCache.isSpEnd()) {
                setSubPrcsInterstepToCache(invocation);
            }
            addWilyMapToOutpipe(idataObj);
        } catch (Exception t) {
            WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace Error in setting the map to outpipe");
        }

    }

    /**
     * Keeps the pipeline map under "com_dorratra_wm_pmap" in the output IData. If the key is absent,
     * the cached pipeline map is inserted. If it is present, the cache flags decide whether the
     * map is re-put as is or loses the current step id first. When both flags are true or both are
     * false, the pipe is left untouched.
     */
    private void addWilyMapToOutpipe(Object idataObj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ReflectionLookupException, AgentNotAvailableException {
        Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
        HashMap<String, Long> pMap = null;
        if (pmapObj == null) {
            this.getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace() inserted intial HashMap to outpipe" + BPCache.getPipelineMap());
            WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[]{idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap()});
        } else {
            pMap = (HashMap) pmapObj;
            WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace() Found HashMap in outpipe" + pmapObj + pMap);
            if (BPCache.isIntermediateStep() && !BPCache.isSrcIntermediate()) {
                // Removing and then putting stores the map found in the pipe again under the same
                // key.
                WMUtils.invokeRemoveOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
                WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[]{idataObj, "com_dorratra_wm_pmap", pMap});
                WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(),inserted new interstep to outpipe");
            } else if (BPCache.isSrcIntermediate() && !BPCache.isIntermediateStep()) {
                // In the source-intermediate case the map is only trimmed; if the cached step id
                // is not a key, the pipe is left as is.
                if (!pMap.containsKey(BPCache.getStepsId())) {
                    return;
                }
                pMap.remove(BPCache.getStepsId());
                WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(),removing key from Map");
                WMUtils.invokeRemoveOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
                WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[]{idataObj, "com_dorratra_wm_pmap", pMap});
                WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(), deleted step and inserted new map in HashMap");
            }
        }
    }

    /**
     * Parameter 4 is read reflectively for its "targetStepId" field. It matches when it names the
     * cached step, with any prefix or suffix BPStepFormatter.getStepID strips ("14" does not match
     * "4").
     */
    private void setSubPrcsInterstepToCache(InvocationData invocation) throws NoSuchFieldException, IllegalAccessException {
        Object prtTransOutputObj = invocation.getInvocationParameterAsObject(4);
        // A null parameter yields a null id, so the intermediate flag keeps its value.
        String targetStepID = prtTransOutputObj == null ? null : (String) ReflectionUtils.getFieldValueOfObject(prtTransOutputObj.getClass(), prtTransOutputObj, TARGET_STEP_ID);
        // Colons become underscores before comparing, so a formatted "a:b" matches a cached "a_b".
        if (targetStepID != null && BPStepFormatter.getStepID(targetStepID).replace(':', '_').equals(BPCache.getStepsId())) {
            BPCache.setIntermediateStep(true);
        }
    }

    private void setStepIdToCache(String orisid) {
        getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace Resetting stepId in Cache");
        // A new step starts with intermediate true and source-intermediate false, which sends a
        // pipe that already holds the map into the re-put branch of addWilyMapToOutpipe.
        BPCache.setSpEnd(false);
        BPCache.setIntermediateStep(true);
        BPCache.setSrcIntermediate(false);
        String sid = null;
        // Example: "PRETDE_12" is cached as step id "12", while "12" is kept as "12".
        if (orisid.startsWith(PRETDE)) {
            // strip the PRETDE_ prefix
            sid = orisid.substring(7);
        } else {
            sid = orisid;
        }

        // The raw id, prefixed or not, is recorded as the original step id.
        BPCache.setOriStepID(orisid);
        BPCache.setStepId(sid);
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement invocation) {
    }

    public void doOnStartTrace(int tracerIndex, IStackElement invocation, ITransactionElement txnTraceNode) {
    }

    public void doOnEndTrace(int tracerIndex, IStackElement invocation, ITransactionElement txnTraceNode) {
    }
}
