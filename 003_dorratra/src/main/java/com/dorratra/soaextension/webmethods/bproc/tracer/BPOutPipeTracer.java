package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.bproc.nameformatter.BPStepFormatter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Tracer that keeps the "com_dorratra_wm_pmap" entry in the invocation's output pipeline in step with
 * the step state held in BPCache.
 */
public class BPOutPipeTracer extends ASingleInstanceTracerFactory {

    private static final String KFIELD_targetStepID = "targetStepId";
    /**
     * Its length, 7, is the offset used by substring in setStepIdToCache.
     */
    private static final String KHtaskStart_PRETDE="PRETDE_";
    
    /**
     * Constructor
     * 
     * @param agent is an IAgent instance to use
     * @param parms are attributes for tracer in string/string format
     * @param id is the probe identification
     * @param sampleTracedObject is passed on to the super-class
     */
    public BPOutPipeTracer(IAgent agent, AttributeListing parms, ProbeIdentification id, Object sampleTracedObject) {
        super(agent, parms, id, sampleTracedObject);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer
     * #ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_finishTrace(int arg0, InvocationData arg1) {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer
     * #ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_startTrace(int arg0, InvocationData data) {
        // Every failure in this method, including reflection and cast errors, lands in the
        // Throwable catch and is only logged at debug level.
        try {
            Object idataObj = null;
            idataObj = data.getInvocationParameterAsObject(5);
            String orisid = (String) data.getInvocationParameterAsObject(2);
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace sid from invocation parameter is" + orisid);
            // Step state is reset when no step id is cached yet or the incoming id differs from
            // the stored original id.
            if(BPCache.getStepsId()==null || !BPCache.getOriStepID().equals(orisid))
            {
                setStepIdToCache(orisid);
            }
            
            // A reset clears the sub-process end flag, so this branch never runs in the same call
            // that reset the step.
            if(BPCache.isSpEnd())
            {
                setSubPrcsInterstepToCache(data);
            } //isSPend
            // The map is added or adjusted only after the step flags above have been settled.
            addWilyMapToOutpipe(idataObj);
            } catch (Throwable e) {
                WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace Error in setting the map to outpipe");
            } // end try/catch
    } // end ITracer_startTrace

    /**
     * With no map in the pipeline, the cached pipeline map is inserted. An existing map is re-put
     * only when exactly one of the intermediate-step and source-intermediate flags is set.
     */
    private void addWilyMapToOutpipe(Object idataObj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class idata_cls = WMUtils.getIDataClass();
        Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[] { idataObj, "com_dorratra_wm_pmap"});
        HashMap<String,Long> pMap=null;
        if(pmapObj==null)
        {
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace() inserted intial HashMap to outpipe"+BPCache.getPipelineMap());
            WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap() });
        }
        else 
        { 
            // Unchecked cast. A pipeline value that is not a HashMap throws here and is caught by
            // the caller.
            pMap = (HashMap<String,Long>) pmapObj;
            WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace() Found HashMap in outpipe"+pmapObj+pMap);
            if(BPCache.isIntermediateStep() && (!BPCache.isSrcIntermediate()))
            {
                // add step to hash
                WMUtils.invokeRemoveOnValuesEmulator(new Object[] { idataObj, "com_dorratra_wm_pmap" });
                // The same map instance is removed and put back under the same key.
                WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap });
                WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(),inserted new interstep to outpipe");
            } 
            else if((BPCache.isSrcIntermediate()) && (!BPCache.isIntermediateStep()))
            {
                //remove step and add to hash
                if(pMap.containsKey(BPCache.getStepsId()))
                {
                    pMap.remove(BPCache.getStepsId());
                    WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(),removing key from Map");
                    WMUtils.invokeRemoveOnValuesEmulator(new Object[] { idataObj, "com_dorratra_wm_pmap" });
                    WMUtils.invokePutOnValuesEmulator(new Class[] { idata_cls, String.class, Object.class }, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap });
                    WMUtils.getLogger().debug("BPOutPipeTracer.ITracer_startTrace(), deleted step and inserted new map in HashMap");
                }
            }
            
        }
    }

    /**
     * Reads the private "targetStepId" field of invocation parameter 4 by reflection. It marks the
     * step as intermediate when that id names the cached step, with any prefix or suffix
     * BPStepFormatter.getStepID strips ("S12" does not match "S1").
     */
    private void setSubPrcsInterstepToCache(InvocationData data) throws NoSuchFieldException, IllegalAccessException {
        Object prtTransOutputObj = data.getInvocationParameterAsObject(4);
        if (prtTransOutputObj == null) return;
        Field targetStepIdField = prtTransOutputObj.getClass().getDeclaredField(KFIELD_targetStepID);
        String targetStepId=(String) targetStepIdField.get(prtTransOutputObj);
        if(targetStepId != null && BPStepFormatter.getStepID(targetStepId).replace(':', '_').equals(BPCache.getStepsId()))
        {
            BPCache.setIntermediateStep(true);
        }
    }

    /**
     * Resets the step flags to intermediate, not source-intermediate and sub-process not ended,
     * before it stores the new id.
     */
    private void setStepIdToCache(String orisid) {
        getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer.ITracer_startTrace Resetting stepId in Cache");
        BPCache.setSpEnd(false);
        BPCache.setIntermediateStep(true);
        BPCache.setSrcIntermediate(false);
        String sid = null;
        // A "PRETDE_" prefix is stripped, so "PRETDE_X" is cached as "X". The raw id, prefixed or
        // not, is recorded as the original step id.
        if(orisid.startsWith(KHtaskStart_PRETDE)) {
             sid = orisid.substring(7);
        }
        else
        {
            sid= orisid;
        }
        BPCache.setOriStepID(orisid);
        BPCache.setStepId(sid);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
