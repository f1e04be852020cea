/*
 * When a traced method finishes, drops the front-end registered for the current correlation id,
 * but only with MBBS enabled and on a Tibco engine thread. A registration is kept when the context
 * map of the first invocation argument, read by reflection through TibcoReflectionCache, has
 * is_Spawned set to "true". Start tracing does nothing and no data accumulator is created, so this
 * tracer records no metric of its own.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class FrontendRemoveTracer extends ASingleMetricTracerFactory implements KConstants{

	public FrontendRemoveTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification identification, Object sampleTracedObject) {
		super(agent, parameters, identification, sampleTracedObject);
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String metricType) {
		return null;
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {		
	}

	/**
	 * Returns null, after logging an error, when the reflective method cannot be found or invoked.
	 */
	private Object getWorkFlow(Object job){
		Object workflow=null;
		try{
			Method getWorkflowMethod = TibcoReflectionCache.getKM_Job_getWorkflow(job);			
			workflow=getWorkflowMethod.invoke(job, EMPTY_OBJECT_ARRAY);			
		}
		catch(Exception ex){
			TibcoBWUtils.getLogger().error("FrontendRemoveTracer::getWorkFlow:" + "Could Not retrieve the workflow");
		}
		return workflow;
	}

	private String getWorkFlowName(Object workflow){
		String name=null;
		try{
			Method getNameMethod=TibcoReflectionCache.getM_Workflow_getName(workflow);
			name=(String) getNameMethod.invoke(workflow, EMPTY_OBJECT_ARRAY);
		}
		catch(Exception ex){
			TibcoBWUtils.getLogger().error("FrontendRemoveTracer::getWorkFlowName:" + "Could Not retrieve the workFlowName");
		}
		return name;		
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if(TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()){

			// The first invocation argument is taken as the job context; it may be null, and then
			// the entry is removed.
			Object processContext=data.getInvocationParameterAsObject(0);
			TibcoBWUtils.getLogger().isDebugEnabled();
			String correlationId=this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			ITransactionElement frontend=TibcoMBBSUtil.getFrontend(correlationId);
			// Removal is the default; only the exact string "true" under is_Spawned keeps the
			// entry.
			boolean remove=true;	    			
			// With no front-end registered for the id there is nothing to remove.
			if(frontend != null){
				if(processContext != null){
					HashMap _m=this.getProcessContextMap(processContext);
					// A map that could not be read, or one without the key, counts as not spawned.
					Object is_spawnObj=(_m != null) ? _m.get("is_Spawned") : null;
					if(is_spawnObj!=null){
						String _spawn=(String) is_spawnObj;
						// spawned processes keep the frontend entry
						if("true".equals(_spawn)){
							remove=false;
						}
					}
				}
				if(remove){
					TibcoMBBSUtil.removeFrontendEntry(correlationId);
				}
			}
		}
	}

	/**
	 * Logs the stack trace and returns null on any reflection failure, which the caller treats as
	 * not spawned.
	 */
	private HashMap getProcessContextMap(Object processContext){
		HashMap ctxMap=null;
		try{
			Field m=TibcoReflectionCache.getF_Job_M(processContext);
			ctxMap=(HashMap) m.get(processContext);			
		}
		catch(Exception ex){
			TibcoBWUtils.getLogger().error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :"+ TibcoBWUtils.dumpStackTrace(ex));
		}
		return ctxMap;	
	}

}
