/*
 * Carries correlation across a job boundary through a context map held in a reflected field of the
 * first call parameter, under the key "CorID". ITracer_finishTrace makes sure the cross-process
 * cache has a "TxnTraceId", generating a GUID if it has none. It then always overwrites "CorID"
 * with fresh correlation data and stores the map both in the reflected field and in the invocation
 * data under "Context_M". ITracer_startTrace prefers the map under "Context_M" and falls back to
 * the reflected field. If "CorID" is present, it restores that correlation into the cross-process
 * state, in serialized or string form according to the serialization switch. It then clears the
 * incoming caller node ID for the excluded callers.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class ProcessCorrelationTracer extends CorrelationTracer {
	
	/**
	 * A single GUID generator is shared by all instances and is used only when the cache holds no
	 * transaction ID.
	 */
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
	/**
	 * Holds the cache fetched by the latest ITracer_finishTrace call on this tracer instance.
	 */
	private SharedCrossProcessData cache = null;
	/**
	 * Holds the last generated transaction ID. It is set only when the cache had no "TxnTraceId".
	 */
	private String fTransactionIdentity;
	/*
	 * Caller node ids of the SOAP client frontends and of the backends.
	 */
	private static final String[] excludeComponents = {"WebServices|Client", "Backends|"};

	
    public ProcessCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

    }

    public void ITracer_finishTrace(int traceIndex, InvocationData data) {

        // Parameter 0 of the traced call is the object whose reflected field holds the context
        // map.
        Object processContext = data.getInvocationParameterAsObject(0);
        Object correlationData = new Object();
        cache = (SharedCrossProcessData) getComponentTracer().getCrossProcessDataCache();
        String transactionId = cache.getStringParamOut("TxnTraceId");
        // An existing transaction ID is kept as is; a new key is generated and added only when the
        // lookup returns null.
        if (transactionId == null) {
           fTransactionIdentity = sGuidGenerator.generateKey();
           cache.addParamOut("TxnTraceId", fTransactionIdentity);
        } 
        // A map already stored under "Context_M" in the invocation data takes precedence over the
        // reflected field.
        Object ctxObj = data.get("Context_M");
        HashMap ctxMap;

        if (ctxObj == null) {
           ctxMap = getProcessContextMap(processContext);
        } else {
            ctxMap = (HashMap) ctxObj;
        }
       
        if (ctxMap == null) {
            ctxMap = new HashMap();
        }
        /**
         * Always write in a new correlation-ID into the processContext hashmap.
         */

        new CorrelationId();

        SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
        // make the outgoing cross process call here always non-blocking
        cache.markNextCrossProcessCallAsNonBlocking();
        if (correlationData != null) {
        	// The stored format must match what ITracer_startTrace casts "CorID" to under the same
        	// setting: a SerializableSharedCrossProcessData when serialization is on, a String
        	// when it is off.
        	if (TibcoBWUtils.isSerializationEnabled()) {
        		correlationData = cache.getOutgoingSerializableInstance();
        		fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
        	}
        	else
        	{
	           ThreadCorrelationId tcIGId = new ThreadCorrelationId();
	           correlationData = tcIGId.getOutgoingStringFromInstance();
        	}
               ctxMap.put("CorID", correlationData);
        }
        
        // The map is stored in both places, so a later reader finds it whether it checks the
        // invocation data first or the context object.
        setProcessContextMap(processContext, ctxMap);
        data.put("Context_M", ctxMap);
    }

    /**
     * Performs the same reflected-field lookup as the setter below, logging at error level. It
     * returns null on any failure, including a value that is not a HashMap.
     */
    private HashMap getProcessContextMap(Object processContext) {
        HashMap ctxMap = null;

        try {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
        } catch (Exception e) {
            fLogger.error("Exception in getProcessContextMap :" + e.toString());
        }
        return ctxMap;

    }

    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);
        } catch (Exception e) {
            fLogger.error("Exception in setProcessContextMap :" + e.toString());
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        Object processContext = data.getInvocationParameterAsObject(0);
        boolean isDebugEnabled = fLogger.isDebugEnabled();
        try {
            Object correlationData = new Object();
            Object ctxObj = data.get("Context_M");
            HashMap ctxMap;

            if (ctxObj == null) {
               ctxMap = getProcessContextMap(processContext);
            } else {
                ctxMap = (HashMap) ctxObj;
            }
          

            if (ctxMap == null) {
                ctxMap = new HashMap();
            }

            // Without a "CorID" entry nothing is restored, and the caller node ID is left
            // unchanged.
            if (ctxMap.containsKey("CorID")) {
            	final SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
            	// In serialized form, the static cache is synchronized from the stored snapshot.
            	// In string form, a ThreadCorrelationId is built from the string and then
            	// discarded.
            	if (TibcoBWUtils.isSerializationEnabled()) {
					correlationData = (SharedCrossProcessData.SerializableSharedCrossProcessData)ctxMap
							.get("CorID");
					cache.syncCache((SharedCrossProcessData.SerializableSharedCrossProcessData)correlationData);
				} else {
					correlationData = (String) ctxMap.get("CorID");
					new ThreadCorrelationId(
						(String) correlationData);
				}
				if (isDebugEnabled) {
					fLogger
						.debug("ProcessCorrelationTracer Correlation ID :"
						+ correlationData);
				}

                new CorrelationId();

                if (isDebugEnabled) {
                    fLogger.debug("ProcessCorrelationTracer NBThreadTxn = "
                            + cache.getStringParamIn("NBThreadTxn"));

                }
            
                // Clear the caller node id when the call came from a SOAP client frontend or a backend.
				if (ComponentTracer.staticGetCrossProcessDataCache()
						.getIncomingCalledByNodeId().contains(
								excludeComponents[0])
						|| ComponentTracer
								.staticGetCrossProcessDataCache()
								.getIncomingCalledByNodeId().contains(
										excludeComponents[1])) {

					// For example, an incoming node ID containing "Backends|" matches the second
					// entry and is replaced with an empty string. Any other ID is left unchanged.
					ComponentTracer.staticGetCrossProcessDataCache()
							.setIncomingCalledByNodeId("");
				
                }
            }

        } catch (Throwable exception) {
            // Any failure, such as a ClassCastException when the stored "CorID" type does not
            // match the serialization setting, is printed to standard error rather than logged.
            // The traced call then continues.
            exception.printStackTrace(System.err);
        }
    }
}
