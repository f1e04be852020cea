/*
 * Carries a correlation id across a process-context object, which is the first invocation
 * parameter. The correlation map comes from the invocation data under "Context_M", or failing that
 * from a field on the process context read by reflection. On start, a map holding "CorID" restores
 * that correlation into the agent's cross-process cache. On finish, the code ensures a transaction
 * trace id exists and builds fresh outgoing correlation data. It stores that data under "CorID"
 * and writes the same map back to both the process-context field and "Context_M".
 */
package com.dorratra.soaextension.tibcobw.correlation.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class ProcessCorrelationTracer extends CorrelationTracer {

    private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
    /**
     * Substrings of the incoming caller node id; a match on either one makes start clear that id,
     * so such callers are not kept as the caller of this process.
     */
    private static final String[] excludeComponents = { "WebServices|Client", "Backends|" };

    public ProcessCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Runs after the traced call: it publishes this thread's outgoing correlation into the process
     * context, where the next start on this tracer type can find it.
     */
    @Override
    public void ITracer_finishTrace(int traceIndex, InvocationData data) {
        SharedCrossProcessData txnCache = null;
        Object processContext = data.getInvocationParameterAsObject(0);
        Object correlationData = null;
        txnCache = this.getComponentTracer().getCrossProcessDataCache();
        // A trace id is generated only when none is cached yet, so an existing id is kept and
        // never overwritten.
        String transactionId = txnCache.getStringParamOut("TxnTraceId");
        if (transactionId == null) {
            txnCache.addParamOut("TxnTraceId", sGuidGenerator.generateKey());
        }
        // A map already stored in the invocation data wins over the reflective field, which avoids
        // a second reflective read within one invocation.
        Object ctxObj = data.get("Context_M");
        HashMap ctxMap = null;
        if (ctxObj == null) {
            ctxMap = getProcessContextMap(processContext);
        } else {
            ctxMap = (HashMap) ctxObj;
        }
        // The reflective read returns null on failure or when the field is unset; an empty map
        // keeps the later put from throwing.
        if (ctxMap == null) {
            ctxMap = new HashMap();
        }
        SharedCrossProcessData sharedCrossCache = this.getComponentTracer().getCrossProcessDataCache();
        sharedCrossCache.markNextCrossProcessCallAsNonBlocking();
        // The serialization flag decides the type stored under "CorID": a serializable cache
        // snapshot when on, a String when off. Start must read it under the same flag, or its cast
        // fails.
        if (TibcoBWUtils.isSerializationEnabled()) {
            correlationData = sharedCrossCache.getOutgoingSerializableInstance();
            fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
        } else {
            correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
        }
        ctxMap.put("CorID", correlationData);
        // The map goes to both places so the process context carries it and later reads of this
        // invocation's data reuse it.
        setProcessContextMap(processContext, ctxMap);
        data.put("Context_M", ctxMap);
    }

    /**
     * Returns null rather than throwing on any reflection error, and the caller treats that null
     * as "no map yet".
     */
    private HashMap getProcessContextMap(Object processContext) {
        HashMap ctxMap = null;
        try {
            ctxMap = (HashMap) TibcoReflectionCache.getFJobM(processContext).get(processContext);
        } catch (Exception e) {
            fLogger.error(new StringBuilder("Exception in getProcessContextMap :").append(e.toString()).toString());
        }
        return ctxMap;
    }

    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getFJobM(processContext).set(processContext, ctxMap);
        } catch (Exception e) {
            fLogger.error(new StringBuilder("Exception in setProcessContextMap :").append(e.toString()).toString());
        }
    }

    /**
     * Mirror of finish: it finds the map the same way, and only a map holding "CorID" changes any
     * agent state. Exceptions are swallowed and logged at debug level only.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        Object processContext = data.getInvocationParameterAsObject(0);
        boolean isDebugEnabled = fLogger.isDebugEnabled();
        try {
            Object ctxObj = data.get("Context_M");
            HashMap ctxMap = null;

            if (ctxObj == null) {
                ctxMap = getProcessContextMap(processContext);
            } else {
                ctxMap = (HashMap) ctxObj;
            }
            if (ctxMap == null) {
                ctxMap = new HashMap();
            }
            if (ctxMap.containsKey("CorID")) {
                ctxContainsCorrattr(ctxMap, isDebugEnabled);
            }
        } catch (Exception e) {
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(e.getMessage());
            }
        }
    }

    /**
     * Applies the stored correlation to the agent. With serialization on, the value is synced into
     * the shared cache. With it off, a ThreadCorrelationId is built from the string and then
     * discarded, so any effect lies in its constructor.
     */
    private void ctxContainsCorrattr(HashMap ctxMap, boolean isDebugEnabled) {
        Object correlationData = null;
        SharedCrossProcessData sharedCache = ComponentTracer.staticGetCrossProcessDataCache();
        if (TibcoBWUtils.isSerializationEnabled()) {
            correlationData = ctxMap.get("CorID");
            sharedCache.syncCache((SharedCrossProcessData.SerializableSharedCrossProcessData) correlationData);
        } else {
            correlationData = ctxMap.get("CorID");
            new ThreadCorrelationId((String) correlationData);
        }

        if (isDebugEnabled) {
            fLogger.debug(new StringBuilder("ProcessCorrelationTracer Correlation ID :").append(correlationData).toString());
        }
        if (isDebugEnabled) {
            fLogger.debug(new StringBuilder("ProcessCorrelationTracer NBThreadTxn = ").append(sharedCache.getStringParamIn("NBThreadTxn")).toString());
        }

        this.getComponentTracer();
        // Either prefix match resets the incoming caller node id to an empty string.
        if (ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId().contains(excludeComponents[0]) || ComponentTracer.staticGetCrossProcessDataCache()
                .getIncomingCalledByNodeId().contains(excludeComponents[1])) {
            this.getComponentTracer();
            ComponentTracer.staticGetCrossProcessDataCache().setIncomingCalledByNodeId("");
        }
    }

}
