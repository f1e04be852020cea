/*
 * Runs at the start of a step dispatcher call and reconciles the step start-time map between the
 * dispatcher's inPipe field and BPCache. The map is keyed by the cached step id, and the cache's
 * intermediate-step and sub-process-end flags decide how each entry is handled. A map found in the
 * pipe is edited in place and becomes the cache's pipeline map. A map held only in the cache is
 * edited the same way and written back to both places. With neither, a map seeded with the process
 * start time is created. The out-pipe tracers later put the cached pipeline map into an output
 * pipe that lacks one.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer80.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Keeps the "com_dorratra_wm_pmap" map (key to Long start time) consistent between the dispatcher's
 * "inPipe" and BPCache. There are three cases: the map is found in the pipe, it is held only in
 * the cache, or it exists in neither.
 */
public class BPInpipeTracer80 extends ASingleInstanceTracerFactoryHC
{
    public BPInpipeTracer80(IAgent agent, AttributeListing parameters,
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

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)//NOSONAR
    {
        try
        {
            Object stepDispatcherAgentObject = invocationData.getInvocationObject();
            // A null dispatcher leaves idataObj null, and that null is still passed to the get and
            // put helpers below.
            Object idataObj = (stepDispatcherAgentObject == null)?null:
            	ReflectionUtils.getFieldValueOfObject(stepDispatcherAgentObject.getClass(), stepDispatcherAgentObject, "inPipe");
            // The pipe value is read through a WMUtils reflective helper and later cast,
            // unchecked, to a map of String to Long.
            Object pmapObj= WMUtils.invokeGetOnValuesEmulator(new Object[]{idataObj, "com_dorratra_wm_pmap"});
            HashMap<String,Long> pMap = null;
       	    if(pmapObj != null)
			{
				pMap =	(HashMap<String,Long>)pmapObj;				
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace()" + pmapObj);
				String key = BPCache.getStepsId();	
				// Intermediate step: the cache's start time for the step is added only if the map
				// lacks the key, so an entry already in the map keeps its earlier value.
				if(BPCache.isIntermediateStep())	
				{
					if (!pMap.containsKey(key))
					{
						Long value = (Long)BPCache.get(key);
						pMap.put(key,value);		
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
					}
				}
				else
				{
					// Ending step whose id is in the map: the source is marked intermediate and
					// the start time moves into the cache. The entry is removed unless the
					// sub-process-end flag is on; in that case it stays in the map.
					if (pMap.containsKey(key))
					{
						BPCache.setSrcIntermediate(true);
						BPCache.put(key,pMap.get(key));
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time with" +
							"key=com_dorratra_wm_IntermediateStep" +
							"value=" +pmapObj);	
						if(!BPCache.isSpEnd())
						{
							pMap.remove(key);
							WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
						}
					}
				}
                // The cache's own map entry is dropped because the pipe now carries the map, which
                // is stored as the pipeline map instead.
                BPCache.remove("com_dorratra_wm_pmap");
				BPCache.setPipelineMap(pMap);
				// Restores the process start time held under the process name into the cache.
				if(pMap.containsKey(BPCache.getProcessName()))
				{
					BPCache.put(BPCache.getProcessName(),pMap.get(BPCache.getProcessName()));
				}
			}

            else if(BPCache.get("com_dorratra_wm_pmap") != null)
			{
                // Fallback when the pipe has no map: the cached one is used, the process start
                // time is restored, and then the same step rules are applied.
                pMap= (HashMap<String,Long>)BPCache.get("com_dorratra_wm_pmap");
                if(pMap.containsKey(BPCache.getProcessName())) {
                    BPCache.put(BPCache.getProcessName(),pMap.get(BPCache.getProcessName()));
                }
				String key = BPCache.getStepsId();		
				if(BPCache.isIntermediateStep())	
				{
					if (!pMap.containsKey(key))
					{
						Long value = (Long)BPCache.get(key);
						pMap.put(key,value);	
						
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
					}
				}
				else
				{
					if (pMap.containsKey(key))
					{
						BPCache.setSrcIntermediate(true);
						BPCache.put(key,pMap.get(key));

						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time with" +
							"key=com_dorratra_wm_IntermediateStep" +
							"value=" +pmapObj);	
						if(!BPCache.isSpEnd()) {
							pMap.remove(key);
							WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
						}


					}
				}
                    // After editing, the map is stored in the cache and also put into the pipe
                    // under the same key, so the pipe carries it from here on.
                    BPCache.put("com_dorratra_wm_pmap", pMap);
                    WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData", "java.lang.String", "java.lang.Object"}, new Object[] { idataObj, "com_dorratra_wm_pmap", pMap});
					WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Found HashMap" + pMap);                
			}

			else if(BPCache.get("com_dorratra_wm_pmap") == null)
			{
				Long pstarttime = BPCache.getProcessStartTime();
				// A map is created only for a positive start time. With null or 0, pMap stays
				// null, nothing is put in the pipe, and the cache entry is still written.
				if(pstarttime!=null && pstarttime > 0)
				{
					pMap = new HashMap<>();
					pMap.put(BPCache.getProcessName(),pstarttime);
                    WMUtils.invokePutOnValuesEmulator(new String[]{"com.wm.data.IData","java.lang.String", "java.lang.Object"}, new Object[]{idataObj, "com_dorratra_wm_pmap", pMap});

				}
                BPCache.put("com_dorratra_wm_pmap", pMap );
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Created HashMap" + pMap);
			}
        }
        catch(Exception e)
        {
        	// Any reflection or cast failure is logged at debug only, and the traced call
        	// continues.
        	WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace", e);
        }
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
