/*
 * Carries a map of step and process keys to Long start times between the pipeline IData and
 * BPCache, so times survive across invocations. On each start trace the map is taken from the
 * pipeline if there is one, otherwise from the cache. It is then merged with the current step's
 * state and stored back. When neither place holds a map, a new one is seeded with the process
 * start time. All other tracer callbacks are empty.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Keeps a map of keys to Long times under "com_dorratra_wm_pmap", both in the pipeline IData and in
 * BPCache, so intermediate-step and process start times carry across invocations.
 */
public class BPInpipeTracer extends ASingleInstanceTracerFactoryHC{
	
	
	public BPInpipeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject); 
		
	}
	
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement elementData) {
		
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		
		try {
			// The first invocation parameter is treated as the pipeline IData. Values are read
			// from it and written to it only through WMUtils emulator calls.
			Object idataObj=data.getInvocationParameterAsObject(0);
			Object pmapObj=WMUtils.invokeGetOnValuesEmulator( new Object[] {idataObj,"com_dorratra_wm_pmap"});
			HashMap<String,Long> pMap=null;
			if(pmapObj!=null)
			{

				pMap=(HashMap) pmapObj;
				
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace()"+pmapObj);
				String key=BPCache.getStepsId();

				// In an intermediate step, the step's cached start time is added only if the key
				// is absent, so the first recorded time wins on repeat calls. The value added may
				// be null if the cache holds nothing under the key.
				if(BPCache.isIntermediateStep())
				{
					if(!pMap.containsKey(key))
					{
						Long value=(Long)BPCache.get(key);
						pMap.put(key, value);

						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");

					}
				}
				else
				{
					// In any other step, a time left by an earlier intermediate step is restored
					// into the cache and the step is marked as coming from an intermediate. The
					// entry is removed from the map unless isSpEnd is true, so in that case it is
					// used only once.
					if(pMap.containsKey(key))
					{
						BPCache.setSrcIntermediate(true);
						BPCache.put(key,pMap.get(key));
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step"
								+ " start time withkey=com_dorratra_wm_IntermediateStep"+"value="+pmapObj);
						if(!BPCache.isSpEnd())
						{
							pMap.remove(key);
							WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
						}
						
					}
				}

				// In this branch the cache entry under the map key is dropped, and the map is
				// handed over through setPipelineMap instead.
				BPCache.remove("com_dorratra_wm_pmap");				
				BPCache.setPipelineMap(pMap);
				// If the map holds the process start time, it is copied back into the cache under
				// the process name.
				if(pMap.containsKey(BPCache.getProcessName()))
				{	
					BPCache.put(BPCache.getProcessName(), pMap.get(BPCache.getProcessName()));
				}
			}
			else if(BPCache.get("com_dorratra_wm_pmap")!=null)
			{
				// Here the map exists in the cache but not in the pipeline. The process time is
				// restored before the step merge, which is the reverse of the order used in the
				// pipeline branch.
				pMap=(HashMap<String,Long>)BPCache.get("com_dorratra_wm_pmap");



				if(pMap.containsKey(BPCache.getProcessName()))
				{	
					BPCache.put(BPCache.getProcessName(), pMap.get(BPCache.getProcessName()));
				}
				String key=BPCache.getStepsId();


				if(BPCache.isIntermediateStep())
				{
					if(!pMap.containsKey(key))
					{
						Long value=(Long)BPCache.get(key);
						pMap.put(key, value);
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
					}
				}
				else
				{
					if(pMap.containsKey(key))
					{
						BPCache.setSrcIntermediate(true);
						BPCache.put(key,pMap.get(key));
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step"
								+ " start time withkey=com_dorratra_wm_IntermediateStep"+"value="+pmapObj);
						if(!BPCache.isSpEnd())
						{
							pMap.remove(key);
							WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
						}
					}
				}


				// The map is written to both the cache and the pipeline, so the next invocation
				// finds it in the pipeline branch.
				BPCache.put("com_dorratra_wm_pmap",pMap);				
				WMUtils.invokePutOnValuesEmulator( new String[]{"com.wm.data.IData","java.lang.String","java.lang.Object"},
						new Object[]{idataObj,"com_dorratra_wm_pmap",pMap});
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Found HashMap"+pMap);

			}
			else if(BPCache.get("com_dorratra_wm_pmap")==null)
			{
				// A new map is created only when the process start time is positive. Otherwise
				// pMap stays null and null is passed to the cache put.
				Long pstarttime=BPCache.getProcessStartTime();
				
				if(pstarttime!=null && pstarttime>0)
				{	
					pMap=new HashMap<String,Long>();
					pMap.put(BPCache.getProcessName(), pstarttime);
					WMUtils.invokePutOnValuesEmulator( new String[]{"com.wm.data.IData","java.lang.String","java.lang.Object"},
							new Object[]{idataObj,"com_dorratra_wm_pmap",pMap});					
				}
				BPCache.put("com_dorratra_wm_pmap",pMap);
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Created HashMap"+pMap);
			}

		} catch (Exception t) {
			// Exceptions are caught, logged at debug level and not rethrown.
			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace",t);
		}

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	
	@Override
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	/**
	 * The start and end hooks of the base class are left empty, and all the work happens in
	 * ITracer_startTrace.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element){
		
		
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		
		
		
	}
	


}
