/*
 * Runs at the start of a traced call that produces a step's output pipeline. It first updates
 * BPCache's step identity from the call's step-id argument. Inside a sub-process it may then flag
 * the step as intermediate. Finally it makes sure the pipeline argument carries the start-time
 * map: it copies in the cache's pipeline map when none is there, or re-puts or prunes an existing
 * one according to the cache flags. The finish, abort and transaction hooks are empty.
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

public class BPOutPipeTracer80 extends ASingleInstanceTracerFactoryHC
{

    public BPOutPipeTracer80(IAgent agent, AttributeListing parameters,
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
            
            Object idataObj = null; 
            // Argument positions are fixed: 7 for the pipeline and 3 for the original step id.
            idataObj = invocationData.getInvocationParameterAsObject(7);
            String oriSid = (String)invocationData.getInvocationParameterAsObject(3);
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer80.ITracer_startTrace sid from invocation parameter is"+oriSid);
            
           // A new step is detected by comparing the raw id with the recorded original; for
           // example, a recorded "PRETDE_S1" against an incoming "S2" triggers a reset. A repeat
           // call for the same id keeps the flags set earlier.
           if( BPCache.getStepsId() == null || !BPCache.getOriStepID().equals(oriSid)) //Need to dig in -- if steps not identified or new step
			{			
				setStepIdToCache(oriSid);
			}
			// For a newly identified step this check is false, since setStepIdToCache has just
			// cleared the sub-process-end flag. Only a repeat call for the same step can reach the
			// interstep test.
			if(BPCache.isSpEnd()) //If we are inside a sub process
			{
				setSubProcessInterstepToCache(invocationData);
			}
			// Add the map to the outpipe
			if(idataObj !=null)
			{ 
                // Without a pipeline argument the cache updates above still apply, but no map is
                // written.
                addWilyMapToOutpipe(idataObj);
			}
			
        }
        catch (Exception e) {
            // Every failure is logged as an error with its message only; the full exception is
            // written only when debug logging is on.
            WMUtils.getLogger().error(e.getMessage());
            if (WMUtils.isDebugLogging()) {
            	WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace Error in setting the map to outpipe");
            	WMUtils.getLogger().debug(e);
            }
        }

    }

    private void addWilyMapToOutpipe(Object idataObj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ReflectionLookupException, AgentNotAvailableException {
        Object pmapObj= WMUtils.invokeGetOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
        HashMap<String,Long> pMap = null;
        if(pmapObj == null)
        {
            getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer80.ITracer_startTrace() inserted intial HashMap to outpipe" +BPCache.getPipelineMap());
            // A pipe without the map receives the cache's pipeline map, the one the in-pipe tracer
            // stored.
            WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap()});
        }
        else
        {
            pMap = (HashMap<String,Long>)pmapObj;
            WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace() Found HashMap in outpipe" +pmapObj+ pMap);
            
            //We need to refresh the pmap with steps cache ONLY if its interstep (end=false)
            // Need to put back outpipe if its interstep and previous value of cache is not interstep [end=true]
            if(BPCache.isIntermediateStep() && BPCache.isSrcIntermediate()==false)
            {
                // The map just read is removed and put back under the same key, leaving its
                // entries unchanged.
                WMUtils.invokeRemoveOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
                WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap});
                WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace(),inserted new interstep to outpipe");

            }
            //If the start time entry of a normal end step(end=true) is still in pmap, remove it.
            else if(BPCache.isSrcIntermediate() &&!BPCache.isIntermediateStep()&& pMap.containsKey(BPCache.getStepsId()))
            {
                // The step's entry is removed from the map object in place before the map is
                // re-put, so the outgoing pipe no longer holds that step's start time.
                pMap.remove(BPCache.getStepsId());
                WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace(),removing key from Map");
                WMUtils.invokeRemoveOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
                WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap});
                WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace(), deleted step and inserted new map in HashMap");                                  
            }
            
        }
    }

    /**
     * Parameter 5 matches when it names the current step, with any prefix or suffix
     * BPStepFormatter80.getStepID strips ("S12" does not match "S1").
     */
    private void setSubProcessInterstepToCache(InvocationData invocationData) {
        String targetStepId = (String)invocationData.getInvocationParameterAsObject(5);
        // Colons in the formatted id are turned into underscores before comparing; for example, a
        // formatted "a:b" matches a cached step id "a_b".
        if(targetStepId != null && BPStepFormatter80.getStepID(targetStepId).replace(':', '_').equals(BPCache.getStepsId()))
        {
            // This class never sets the flag back to false; setStepIdToCache also sets it to true.
            BPCache.setIntermediateStep(true);
        }
    }

    private void setStepIdToCache(String orisid) {
        getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer80.ITracer_startTrace Resetting stepId in Cache");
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
            BPCache.setOriStepID(orisid);
        }
        else
        {
            sid = orisid;
            BPCache.setOriStepID(orisid);
        }
        
        // The stripped form is cached as the step id, while the recorded original keeps the prefix
        // for the change test in ITracer_startTrace.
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
