/*
 * After the traced call that spawns a job returns, ensures the parent job's context map holds
 * correlation data under "CorID", copies that value into the spawned job's context map, and sets
 * the spawned context back as the return value. Both maps are read and written through a field
 * obtained from TibcoReflectionCache. A failed read yields null, which is replaced with a new
 * empty map. Before capturing outgoing data, setCorInfoInParentProcess adds a "TxnTraceId" out
 * parameter if missing, starts a fresh CorrelationId, and marks the next cross-process call as
 * non-blocking.
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * This tracer is used to correlate the parent job with spawned jobs.
 */
public class SpawnedProcessCorrelationTracer extends CorrelationTracer {

	/**
	 * A single generator shared by all instances; it supplies the key for a missing "TxnTraceId"
	 * out parameter.
	 */
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();


	public SpawnedProcessCorrelationTracer( IAgent agent,
			AttributeListing attribute_listing, ProbeIdentification probeId,
			Object sample_traced_object ) {
		super( agent, attribute_listing, probeId, sample_traced_object );

	}

	/**
	 * Returns null on any failure, including a field value that is not a HashMap, since the
	 * ClassCastException is caught with the rest.
	 */
	private HashMap getProcessContextMap(Object processContext) {
		HashMap ctxMap = null;
		try {
			ctxMap = (HashMap) TibcoReflectionCache.getFJobM(processContext)
					.get(processContext);
		} catch (Exception e) {
			fLogger.error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :"
					+ TibcoBWUtils.dumpStackTrace(e));
		}
		return ctxMap;
	}

	/**
	 * 
	 * Sets correlation id on the parent process and continue for call
	 * distribution on the parent process.
	 * 
	 * @param parentContext
	 */
	private void setCorInfoInParentProcess(Object parentContext) {
		SharedCrossProcessData cacheG = null;
		Object correlationData = null;

		cacheG = getComponentTracer().getCrossProcessDataCache();

		// Make sure the parent carries a transaction trace id as out parameter
		String transactionId = cacheG.getStringParamOut("TxnTraceId");

		// A key is generated only when absent, so an ID already on the parent is kept.
		if (transactionId == null) {
			cacheG.addParamOut("TxnTraceId", sGuidGenerator.generateKey());

		}

		HashMap ctxMap = getProcessContextMap(parentContext);

		if (ctxMap == null) {
			ctxMap = new HashMap();
		}

		new CorrelationId();
		SharedCrossProcessData cache = getComponentTracer()
				.getCrossProcessDataCache();

		// Mark the hand-off to the spawned job as non-blocking
		cache.markNextCrossProcessCallAsNonBlocking();

		// The form of the outgoing data follows the serialization switch: a serializable cache
		// instance or a string from a new ThreadCorrelationId.
		if (TibcoBWUtils.isSerializationEnabled()) {
			correlationData = cache.getOutgoingSerializableInstance();
		} else		
		{
			correlationData = new ThreadCorrelationId()									
			.getOutgoingStringFromInstance();		
		}

		// Null data leaves the map unchanged, but the map is still written back, so a freshly
		// created empty map gets stored on the parent.
		if (correlationData != null) {
			ctxMap.put("CorID", correlationData);
		}
		setProcessContextMap(parentContext, ctxMap);
	}

	/**
	 * Write failures are logged only at debug level and not propagated.
	 */
	private void setProcessContextMap(Object processContext, HashMap ctxMap) {
		try {
			TibcoReflectionCache.getFJobM(processContext).set(processContext,ctxMap);
		} catch (Exception e) {
			fLogger.debug("SpawnedProcessCorrelationTracer::Error in setProcessContextMap :"
					+ e.toString());

		}

	}

	/**
	 * Copies the parent job's correlation data into the spawned job's context.
	 * 
	 * @param tracerIndex
	 * @param data
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try {
			Object parentProcessContext = data.getInvocationObject();

			boolean debug = fLogger.isDebugEnabled();
			Object correlationData = null;
				
			// Do this to ensure the parent has correlation
			setCorInfoInParentProcess(parentProcessContext);
	
			Object spawnedProcessContext = data.getInvocationReturnValueAsObject();
			
			HashMap parentCtxMap = getProcessContextMap(parentProcessContext);
			HashMap spawnedCtxMap = getProcessContextMap(spawnedProcessContext);

			if (parentCtxMap == null) {
				parentCtxMap = new HashMap();
			}

			if (spawnedCtxMap == null) {
				spawnedCtxMap = new HashMap();
			}

			// Without "CorID" the spawned context is left untouched, though it is still set as the
			// return value below.
			if (parentCtxMap.containsKey("CorID")) {

				if (TibcoBWUtils.isSerializationEnabled()) {

					correlationData = parentCtxMap.get("CorID");
				} else {
					correlationData = parentCtxMap.get("CorID");
				}

				if (debug) {
					fLogger.debug("Found Correlation ID from Parent Job:" + correlationData);
				}

				if (correlationData != null) {

					spawnedCtxMap.put("CorID", correlationData);
				}
				// Store the map with the correlation id back into the spawned
				// process context
				setProcessContextMap(spawnedProcessContext, spawnedCtxMap);

				// Added after the map is stored; Field.set stores the map reference, so the entry
				// is still visible through the spawned context if the store succeeded.
				spawnedCtxMap.put("is_Spawned", "true");
			} else {
				if (debug)
					fLogger.debug("Could not set the Correlation Id in spawned job.");
			}

			data.IParameterizedMethodTracer_setReturnValue(spawnedProcessContext);

		} catch ( Exception e )
		{
			fLogger.debug("SpawnedProcessCorrelationTracer:ITracer_finishTrace : Error in correlation");
		}

		// Runs even when the correlation steps failed, because any exception above is caught and
		// logged at debug level.
		super.ITracer_finishTrace(tracerIndex, data);

	}
}
