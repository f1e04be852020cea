/*
 * On job creation, copies correlation data into a map held in a field of the process context. At
 * finish, the invocation target is treated as the process context, and its map field is read by
 * reflection through TibcoReflectionCache. A new HashMap is used when that read fails or yields
 * null. If the map lacks "CorID", a new CorrelationId is made, the next cross-process call is
 * marked non-blocking, and correlation data is stored under "CorID". That data is either a
 * serializable cache instance or an outgoing thread id string. insertCorrelationId then registers
 * an MBBS frontend entry when applicable and writes the map back; an existing "CorID" entry is
 * left untouched.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.HashMap;

public class JobCreatorCorrelationTracer extends CorrelationTracer
{
	public JobCreatorCorrelationTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	/**
	 * Returns null on any reflection failure, logging at info level. The caller then substitutes
	 * an empty map.
	 */
	private HashMap getProcessContextMap(Object processContext)
	{

		HashMap ctxMap = null;

		try
		{

			Field f1MFieldPC = TibcoReflectionCache.getFJobM(processContext);

			ctxMap = (HashMap) f1MFieldPC.get(processContext);

		}
		catch (Exception e)
		{

			fLogger.info("Exception in getProcessContextMap :" + e.toString());

		}

		return ctxMap;

	}

	/**
	 * Writes the map into the same field that getProcessContextMap reads. A failure is logged at
	 * info level and otherwise ignored, leaving the context without the id.
	 */
	private void setProcessContextMap(Object processContext, HashMap ctxMap)
	{

		try
		{

			Field f1MFieldPC = TibcoReflectionCache.getFJobM(processContext);

			f1MFieldPC.set(processContext, ctxMap);

		}
		catch (Exception e)
		{

			fLogger.info("Exception in setProcessContextMap :" + e.toString());

		}

	}

	public void ITracer_finishTrace(int index, InvocationData idata)
	{
		// With a null target the read is skipped, but insertion still runs and the write-back is
		// attempted on null.
		Object processContext = idata.getInvocationObject();

		boolean debugEnabled = fLogger.isDebugEnabled();

		try
		{
			Object correlationData = null;

			HashMap ctxMap = null;

			if (processContext != null){

				ctxMap = getProcessContextMap(processContext);

			}
			if (ctxMap == null)
			{
				// A fresh map means a context whose field could not be read still receives the id
				// on write-back.
				ctxMap = new HashMap();
			}
			// When "CorID" is already present, no new id is generated and the map is not written
			// back.
			if (!ctxMap.containsKey("CorID"))
			{
				// The instance is discarded. Unlike the other tracers, the cache here comes from
				// CrossProcessCorrelationAdmin rather than from getComponentTracer().
				new CorrelationId();
				SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
				cache.markNextCrossProcessCallAsNonBlocking();

				// The setting selects the stored form: the serializable cache instance, or the
				// outgoing string from a ThreadCorrelationId.
				if (TibcoBWUtils.isSerializationEnabled())
				{
					correlationData = cache.getOutgoingSerializableInstance();

					fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
				}
				else
				{
					correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
				}

				// When the data is null, nothing is inserted and the map is not written back to
				// the context.
				if (correlationData != null)
				{
					insertCorrelationId(correlationData, ctxMap, idata,
							debugEnabled, processContext, cache);
				}
			}
		}
		catch (Exception exception)
		{
			// Logged with the exception. The trace continues, and the parent finish still runs.
			fLogger.error("JobCreatorCorrelationTracer:ITracer_finishTrace : Unexpected Error.", exception);

			TibcoBWUtils.dumpStackTrace(exception);

		}
		// Always runs, including after an exception. The inherited finish is a no-op.
		super.ITracer_finishTrace(index, idata);

	}

	/**
	 * Stores the data under "CorID", then writes the map back to the context. With MBBS enabled,
	 * it first registers a frontend entry keyed by the cache's current correlation id.
	 */
	private void insertCorrelationId(final Object correlationData, HashMap ctxMap,
			InvocationData idata, boolean debugEnabled, Object processContext,
			SharedCrossProcessData cache)
	{
		if (debugEnabled)
		{
			fLogger.debug("JobCreatorCorrelationTracer::ITracer_finishTrace Inserting Correlation Id " + correlationData);
		}

		// Replaces nothing, because the caller only reaches this point when "CorID" is absent.
		ctxMap.put("CorID", correlationData);
		if (TibcoBWUtils.isMBBSEnabled())
		{
			String corId = cache.getCorrelationID();
			Object frontend = TibcoMBBSUtil.getFrontend(corId);
			// register a frontend entry only when none exists for this correlation id
			if (frontend == null && idata != null)
			{
				// Skipped when idata is null, so no entry is registered without invocation data.
				TibcoMBBSUtil.addFrontendEntry(corId, idata);
				if (debugEnabled)
				{
					fLogger.debug("JobCreatorCorrelationTracer:: Adding frontend: " + TibcoMBBSUtil.getLastFrontendCursor(idata) + " for id:" + corId);
				}
			}
		}

		// Needed when a fresh map was created. It is also repeated when the map came from the
		// field itself.
		setProcessContextMap(processContext, ctxMap);
	}
}
