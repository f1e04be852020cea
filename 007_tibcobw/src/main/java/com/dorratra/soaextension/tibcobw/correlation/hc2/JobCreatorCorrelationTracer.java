/*
 * Puts a correlation payload under "CorID" in a job's context map when the job-creating call
 * finishes. The map is a reflected field on the invocation object, read by getProcessContextMap
 * and written back by setProcessContextMap. Both helpers log failures at info level, and a failed
 * read yields null. A payload is added only when the map has no "CorID" yet, so an existing id is
 * never replaced. The payload is a serializable cross-process instance or a string, depending on
 * the serialization setting.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class JobCreatorCorrelationTracer extends CorrelationTracer implements KConstants
{
	public JobCreatorCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@SuppressWarnings("rawtypes")
	private HashMap getProcessContextMap(Object processContext) 
	{
		HashMap ctxMap = null;
			
		try
		{
			// The field is looked up through TibcoReflectionCache for this context's class, and an
			// exception here returns null, which the caller replaces with an empty map.
			ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
		}
		catch (Exception e)
		{
			fLogger.info("Exception in getProcessContextMap :" + e.toString());
		}
		
		return ctxMap;
	}
	
	@SuppressWarnings("rawtypes")
	private void setProcessContextMap(Object processContext, HashMap ctxMap) 
	{
		try
		{
			// The same reflected field is written, so the map read earlier, or the new one,
			// becomes the job's map.
			TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);	
		}
		catch (Exception e)
		{
			fLogger.info("Exception in setProcessContextMap :" + e.toString());
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	{
		Object processContext = invocationData.getInvocationObject();
		boolean debug = fLogger.isDebugEnabled();
		try 
		{
			// The payload starts as a placeholder object and is always replaced by one of the two
			// branches below before the null check.
			Object correlationData = new Object();
			HashMap ctxMap = null;

			if (processContext != null)
			{
				ctxMap = getProcessContextMap(processContext);
			}
			// create the map if the job has none yet
			if (ctxMap == null)
				ctxMap = new HashMap();
		
			// When "CorID" is already present, nothing is created, marked or written back, so a
			// repeated call on the same job leaves its first id in place.
			if (! ctxMap.containsKey("CorID"))
			{
				CorrelationId currentCid = new CorrelationId();
				
				// The payload is taken from the agent's shared cross-process cache rather than
				// from this tracer's component tracer.
				SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
				
				// mark outgoing messages as non blocking
				cache.markNextCrossProcessCallAsNonBlocking();
				
				if (TibcoBWUtils.isSerializationEnabled())
				{
					correlationData = cache.getOutgoingSerializableInstance();
					fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
				}
				else
					correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
					
				// When neither branch produced a payload, the map is not written back, so a map
				// created above for a job without one is discarded.
				if (correlationData != null)
				{
					if (debug)
						fLogger.debug("JobCreatorCorrelationTracer::ITracer_finishTrace Inserting Correlation Id " + correlationData);
					ctxMap.put("CorID", correlationData);
					if (TibcoBWUtils.isMBBSEnabled())
					{
						String corId = cache.getCorrelationID();
						// A front-end entry is added only for an id that has none yet, so the
						// first job creator seen for a correlation id keeps its record.
						if (TibcoMBBSUtil.getFrontend(corId) == null && (invocationData != null))
						{
							TibcoMBBSUtil.addFrontendEntry(corId,invocationData);
							if (debug)
								fLogger.debug("JobCreatorCorrelationTracer:: Adding frontend: " + TibcoMBBSUtil.getLastFrontendCursor(invocationData) + " for id:" + corId);
						}
					}
					setProcessContextMap(processContext, ctxMap);
				}
			}
		}
		catch (Throwable exception)
		{
			// The whole body is guarded, so a failure only logs and the call to the superclass
			// hook below still happens.
			fLogger.error("JobCreatorCorrelationTracer:ITracer_finishTrace : Unexpected Error.",exception);
			TibcoBWUtils.dumpStackTrace(exception);
		}
		
		// The inherited hook does nothing, and the call is kept so the base class can hook in
		// here.
		super.ITracer_finishTrace(tracerIndex, invocationData);
	}
}
