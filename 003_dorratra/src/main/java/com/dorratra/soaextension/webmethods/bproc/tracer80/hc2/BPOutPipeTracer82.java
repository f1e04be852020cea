/*
 * Runs at the start of a traced call that produces a step's output pipeline. It refreshes
 * BPCache's step identity from the call's step-id argument, may flag the step as intermediate
 * inside a sub-process, and then ensures the pipeline argument holds the start-time map. The
 * pipeline's argument position is read from the tracer's configuration on each call. The step id
 * comes from position 3 and the sub-process target step from position 6. A missing map is filled
 * from the cache's pipeline map, and an existing one is re-put or pruned according to the cache
 * flags.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer80.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.bproc.nameformatter80.BPStepFormatter80;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class BPOutPipeTracer82 extends ASingleInstanceTracerFactoryHC
{

    public BPOutPipeTracer82(IAgent agent, AttributeListing parameters,
                             ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex,
                                                  IStackElement data)
    {

    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {

    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        try
        {

            // The "idata_param_index" setting is parsed on every call. If it is missing or not a
            // number, the parse throws and the catch logs it, so no step state is updated for that
            // call.
            int idataParamIndex = Integer.parseInt(this.getParameter("idata_param_index"));
            Object idataObj = invocationData.getInvocationParameterAsObject(idataParamIndex);
            String oriSid = (String)invocationData.getInvocationParameterAsObject(3);
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer82.ITracer_startTrace sid from invocation parameter is"+oriSid);

            // New-step detection compares the raw id with the recorded original; for example, a
            // recorded "PRETDE_S1" against an incoming "S2" triggers a reset. The same id again
            // keeps the existing flags.
            if( BPCache.getStepsId() == null || !BPCache.getOriStepID().equals(oriSid)) //Need to dig in -- if steps not identified or new step
            {
                setStepIdToCache(oriSid);
            }
            // This is reached with the flag set only when the step was not just reset, because
            // setStepIdToCache turns the flag off.
            if(BPCache.isSpEnd()) //If we are inside a sub process
            {
                setSubProcessInterstepToCache(invocationData);
            }
            // Add the map to the outpipe
            if(idataObj !=null)
            {
                // A null pipeline argument skips the map update while leaving the cache changes in
                // place.
                addWilyMapToOutpipe(idataObj);
            }

        }
        catch (Exception e) {
            // Every failure is logged as an error with its message only; the full exception is
            // written only when debug logging is on.
            WMUtils.getLogger().error(e.getMessage());
            if (WMUtils.isDebugLogging()) {
                WMUtils.getLogger().debug("BPOutPipeTracer82.ITracer_startTrace Error in setting the map to outpipe");
                WMUtils.getLogger().debug(e);
            }
        }

    }

    private void addWilyMapToOutpipe(Object idataObj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ReflectionLookupException, AgentNotAvailableException {
        Object pmapObj= WMUtils.invokeGetOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
        HashMap<String,Long> pMap = null;
        if(pmapObj == null)
        {
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer82.ITracer_startTrace() inserted intial HashMap to outpipe" +BPCache.getPipelineMap());
            // A pipe without the map receives the cache's pipeline map, as stored by the in-pipe
            // tracer.
            WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap()});
        }
        else
        {
            pMap = (HashMap<String,Long>)pmapObj;
            WMUtils.getLogger().debug("BPOutPipeTracer82.ITracer_startTrace() Found HashMap in outpipe" +pmapObj+ pMap);

            //We need to refresh the pmap with steps cache ONLY if its interstep (end=false)
            // Need to put back outpipe if its interstep and previous value of cache is not interstep [end=true]
            if(BPCache.isIntermediateStep() && BPCache.isSrcIntermediate()==false)
            {
                // Removes and puts back the map just read under the same key, leaving its entries
                // unchanged.
                WMUtils.invokeRemoveOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
                WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap});
                WMUtils.getLogger().debug("BPOutPipeTracer82.ITracer_startTrace(),inserted new interstep to outpipe");

            }
            //If the start time entry of a normal end step(end=true) is still in pmap, remove it.
            else if(BPCache.isSrcIntermediate() &&!BPCache.isIntermediateStep()&& pMap.containsKey(BPCache.getStepsId()))
            {
                // The entry is removed from the map object in place; the map is then removed from
                // the pipe and put back.
                pMap.remove(BPCache.getStepsId());
                WMUtils.getLogger().debug("BPOutPipeTracer82.ITracer_startTrace(),removing key from Map");
                WMUtils.invokeRemoveOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
                WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap});
                WMUtils.getLogger().debug("BPOutPipeTracer82.ITracer_startTrace(), deleted step and inserted new map in HashMap");
            }

        }
    }

    /**
     * Parameter 6 matches when it names the current step, with any prefix or suffix
     * BPStepFormatter80.getStepID strips ("S12" does not match "S1").
     */
    private void setSubProcessInterstepToCache(InvocationData invocationData) {
        String targetStepId = (String)invocationData.getInvocationParameterAsObject(6);
        // Colons in the formatted id become underscores before comparing; for example, a formatted
        // "a:b" matches a cached step id "a_b".
        if(targetStepId != null && BPStepFormatter80.getStepID(targetStepId).replace(':', '_').equals(BPCache.getStepsId()))
        {
            // This class never sets the flag back to false; setStepIdToCache also sets it to true.
            BPCache.setIntermediateStep(true);
        }
    }

    private void setStepIdToCache(String orisid) {
        getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer82.ITracer_startTrace Resetting stepId in Cache");
        // A new step starts as intermediate, with the sub-process-end and source-intermediate
        // flags off. The in-pipe tracer and addWilyMapToOutpipe both branch on these flags.
        BPCache.setSpEnd(false);
        BPCache.setIntermediateStep(true);
        BPCache.setSrcIntermediate(false);

        String sid = null;
        // "PRETDE_" is 7 characters: "PRETDE_ab12" becomes "ab12". Every id updates the
        // recorded original id.
        if(orisid.startsWith("PRETDE_"))
        {
            sid = orisid.substring(7);
        }
        else
        {
            sid = orisid;
        }

        // The stripped id is cached as the step id, while the unstripped one is what
        // ITracer_startTrace compares against the incoming argument.
        BPCache.setOriStepID(orisid);
        BPCache.setStepId(sid);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
    {

    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
    {

    }

}
