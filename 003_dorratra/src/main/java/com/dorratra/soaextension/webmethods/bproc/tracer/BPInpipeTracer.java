/*
 * Keeps a map of step and process keys to start times consistent between the invoked pipeline
 * (parameter 0, an IData reached through WMUtils reflection helpers), BPCache and the current
 * step. The start callback handles three cases: the map is in the pipeline, it is only in BPCache,
 * or it is in neither. For an intermediate step, its cached start time is added if absent. For
 * other steps, a matching entry is copied into BPCache and marks the source as intermediate. The
 * entry is removed unless BPCache reports the SP end. The process start time stored under the
 * process name is copied back into BPCache.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Keeps a map of keys to Long start times under "com_dorratra_wm_pmap", taken from the pipeline
 * (parameter 0) if present, else from BPCache, else created from the process start time.
 */
public class BPInpipeTracer extends ASingleInstanceTracerFactory
{
	private static final String kMETHOD_Pipeline 			= "Pipeline";
	private static final String kMETHOD_getPipe 			= "getPipe";
	private static final String KCLASS_TransitionEvent 		= "com.wm.app.prt.event.TransitionEvent";
	private static final String kFIELD_NextEvt 				= "nextEvt";
	private static final String KRefProcessStart 			= "PRESUB_";
	/**
	 * Constructor
	 * @param iagent IAgent
	 * @param attributelisting Parameter
	 * @param probeIdentification ProbeIdentification
	 * @param sampleTracedObject Object
	 */
	public BPInpipeTracer(IAgent iagent, AttributeListing attributelisting, ProbeIdentification probeIdentification, Object sampleTracedObject) 
	{
		super(iagent, attributelisting, probeIdentification, sampleTracedObject);		
	}
	
	/**
	 * Method Callback when tracing method exits
	 */
	public void ITracer_finishTrace(int param, InvocationData invdata)
	{
	
	}
	/**
	 * Method Callback when tracing method starts
	 */
	public void ITracer_startTrace(int param, InvocationData invdata)
	{
		// All work happens at start; errors are logged at debug level and never reach the traced
		// method.
		try
		{
			
			// The IData class forms part of the reflective put signature used further down.
			Class idataClass = WMUtils.getIDataClass();
			Object idataObj = invdata.getInvocationParameterAsObject(0) ;
			Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[]{idataObj,"com_dorratra_wm_pmap"});
			HashMap<String,Long> pMap = null;
			// A map carried in the pipeline takes priority over one held in BPCache.
			if(pmapObj != null)
			{
				pMap=(HashMap) pmapObj;
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace()"+pmapObj);
				String key = BPCache.getStepsId();
				if (BPCache.isIntermediateStep())
				{
					// Only the first time is stored, so a later pass of the same intermediate step
					// keeps the earlier start time. The cached value may be null, which HashMap
					// accepts.
					if (!pMap.containsKey(key))
					{
						Long value = (Long) BPCache.get(key);
						pMap.put(key,value);	
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
					}			
				}
				else if (pMap.containsKey(key))
				{
					BPCache.setSrcIntermediate(true);
					BPCache.put(key,(Long) pMap.get(key));	
					WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
					WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time withkey=com_dorratra_wm_IntermediateStep"+"value="+pmapObj);
					// Outside the SP end, the entry is consumed so the same step key is not
					// matched again.
					if (!BPCache.isSpEnd())
					{
						pMap.remove(key);
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
					}	
				}	
				// The pipeline's map replaces the one cached under the map key, and it is handed
				// to setPipelineMap instead.
				BPCache.remove("com_dorratra_wm_pmap");
				BPCache.setPipelineMap(pMap);
				// The process start time stored under the process name is restored into BPCache.
				if (pMap.containsKey(BPCache.getProcessName()))
				{
					BPCache.put(BPCache.getProcessName(),(Long) pMap.get(BPCache.getProcessName()));						
				}  
			}
			else if(BPCache.get("com_dorratra_wm_pmap") != null)
			{
				pMap = (HashMap) BPCache.get("com_dorratra_wm_pmap");
				if (pMap.containsKey(BPCache.getProcessName()))
				{
					BPCache.put(BPCache.getProcessName(),(Long) pMap.get(BPCache.getProcessName()));						
				}  
				String key = BPCache.getStepsId();
				if (BPCache.isIntermediateStep())
				{
					if (!pMap.containsKey(key))
					{
						Long value = (Long) BPCache.get(key);
						pMap.put(key,value);	
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key="+key+" value="+value+" to map");
					}			
				}
				else if (pMap.containsKey(key))
				{
					BPCache.setSrcIntermediate(true);
					BPCache.put(key,(Long) pMap.get(key));	
					WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key="+key+" to setSrcIntermediate to map");
					WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time withkey=com_dorratra_wm_IntermediateStep"+"value="+pmapObj);
					if (!BPCache.isSpEnd())
					{
						pMap.remove(key);
						WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key="+key);
					}	
				}		
				BPCache.put("com_dorratra_wm_pmap",pMap);
				//Using Reflection to call Put() on IDatavalues
				WMUtils.invokePutOnValuesEmulator(new Class[]{idataClass,String.class,Object.class},new Object[]{idataObj,"com_dorratra_wm_pmap",pMap});
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Found HashMap"+pMap);
			}
			else if (BPCache.get("com_dorratra_wm_pmap") == null)	
			{	
				Long pstarttime = BPCache.getProcessStartTime();
				// A map is created only for a positive start time. With null or 0, pMap stays
				// null, and null is stored under the map key.
				if (pstarttime != null && pstarttime > 0)
				{		
					pMap = new HashMap<String, Long>();
					pMap.put(BPCache.getProcessName(),pstarttime);
					// The new map is seeded with the process name and its start time, then placed
					// in the pipeline.
					WMUtils.invokePutOnValuesEmulator(new Class[]{idataClass,String.class,Object.class},new Object[]{idataObj,"com_dorratra_wm_pmap",pMap});	
				}		
				BPCache.put("com_dorratra_wm_pmap",pMap);
				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Created HashMap"+pMap);
			}	
		}
		catch( Throwable t)
		{
			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace",t);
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

}
