/*
 * Ends the link between a transaction's correlation ID and its frontend once a traced call
 * finishes. This runs only when the MBBS switch is on and the thread is a Tibco engine thread.
 * CalledBackendTracer and CalledBackendErrorTracer look the frontend up by this ID, so later calls
 * with the same ID find none after removal. Removal is skipped when the process context's map
 * holds "is_Spawned" equal to "true", so a spawned process keeps its frontend. Starting a trace
 * does nothing, and no accumulator is created.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class FrontendRemoveTracer extends ASingleMetricTracerFactory implements KConstants {

	public FrontendRemoveTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}

	public void ITracer_startTrace(int paramInt, InvocationData data) {
	}

	/**
	 * Returns null after logging if the cached reflective call fails.
	 */
	private Object getWorkFlow(Object mJob) {
		Object workflow = null;
		try {
			workflow = TibcoReflectionCache.getKM_Job_getWorkflow(mJob).invoke(mJob, EMPTY_OBJECT_ARRAY);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().error("FrontendRemoveTracer::getWorkFlow:Could Not retrieve the workflow");
		}
		return workflow;
	}

	/**
	 * Returns null after logging if the name cannot be read or invoked.
	 */
	private String getWorkFlowName(Object mWorkflow) {
		String wName = null;
		try {
			wName = (String) TibcoReflectionCache.getM_Workflow_getName(mWorkflow).invoke(mWorkflow, EMPTY_OBJECT_ARRAY);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().error("FrontendRemoveTracer::getWorkFlowName:Could Not retrieve the workFlowName");
		}
		return wName;
	}

	public void ITracer_finishTrace(int paramInt, InvocationData data) {
		if (TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()) {
			// The first invocation argument is taken as the process context whose field map holds
			// the spawn flag.
			Object processContext = data.getInvocationParameterAsObject(0);

			boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled(); // Log Only when debug is enabled for perf.

			String correlation_Id = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();

			MultiBoundaryBlameStackFeature blameStackFeature = MultiBoundaryBlameStackFeature.instance.get();
			
			String frontend = blameStackFeature.getCollector().getFrontend(correlation_Id);

			if (frontend != null) {

				boolean remove = true;
				// Get the "is_Spawned" flag from the process context
				if (processContext != null) {
					// A null map, returned when reading the field fails, is treated as not
					// spawned, so the frontend is removed.
					HashMap processContextMap = getProcessContextMap(processContext);
					String spawned;
					Object spawnedObj = processContextMap != null ? processContextMap.get("is_Spawned") : null;
					if (spawnedObj != null) {
						// The cast is outside any try, so a non-String flag value throws out of
						// finishTrace.
						spawned = (String) spawnedObj;
						if ("true".equals(spawned)) {
							remove = false;
						}
					}

				}

				// For example, "is_Spawned" = "true" keeps the frontend, while "false", a missing
				// flag or a null context removes it.
				if (remove) {
					MultiThreadBoundaryCollector collector = blameStackFeature.getCollector();
					collector.removeFrontend(correlation_Id);
				}
			} else {
				if (isDebugEnabled) {
					TibcoBWUtils.getLogger()
							.debug("FrontendRemoveTracer::ITracer_startTrace : No frontend for id"
									+ correlation_Id);
				}
			}
		}

	}

	/**
	 * Reads the context's map from a cached field by reflection, and returns null after logging
	 * the stack trace on any failure.
	 */
	private HashMap getProcessContextMap(Object processContext) {
		HashMap ctxMap = null;
		try {
			ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().error(new StringBuilder("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :").append(TibcoBWUtils.dumpStackTrace(e)).toString());
		}
		return ctxMap;
	}
}
