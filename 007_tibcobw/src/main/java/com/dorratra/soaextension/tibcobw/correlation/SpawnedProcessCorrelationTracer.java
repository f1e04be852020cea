/*
 * Passes correlation data from a parent process to the process it spawns when the traced spawn
 * call finishes. First, setCorInfoInParentProcess makes sure the cross-process cache has a
 * TxnTraceId. It then creates a CorrelationId, marks the next cross-process call as non-blocking
 * and stores outgoing correlation data under "CorID" in the parent's context map.
 * ITracer_finishTrace reads that entry back and copies it, with an "is_Spawned" marker, into the
 * spawned process's context map. Both maps are read and written by reflection on a field of each
 * process context. Depending on the serialization setting, the data is a serializable cache
 * instance or a thread correlation string, and the same setting must hold on both sides.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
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

/**
 *
 * When a process spawns another process, the child process should get the correlation ID from the parent process
 *
 */


public class SpawnedProcessCorrelationTracer extends CorrelationTracer
{
    /**
     * One generator shared by all instances, used only when no TxnTraceId exists yet.
     */
    private static GUIDGenerator sGuidGenerator  = GUIDGenerator.getInstance();
    private SharedCrossProcessData  cache       = null;
    /**
     * Assigned only when a new TxnTraceId is generated; otherwise it keeps whatever value it had
     * before.
     */
    private String                  fTransactionIdentity;

    
    public SpawnedProcessCorrelationTracer(IAgent agent, AttributeListing parameters, 
                        ProbeIdentification probe,
                        Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }


    /**
     * Returns null when reflection fails or the field holds no map; callers then substitute an
     * empty map.
     */
    private HashMap getProcessContextMap(Object processContext)
    {
        HashMap ctxMap = null;
        try
        {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
        } 
        catch ( Exception e ) {
            fLogger.error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :" + TibcoBWUtils.dumpStackTrace(e));
        }
        return ctxMap;

    }


    private void setCorInfoInParentProcess(Object parentContext) {
        
        // Replaced in both branches below; if the chosen source yields null, no CorID entry is
        // written.
        Object correlationData = new Object();
        
        cache = getComponentTracer().getCrossProcessDataCache();
        String transactionId = cache.getStringParamOut("TxnTraceId");
        
        // An existing TxnTraceId is kept, so a new key is only added once per cache.
        if(transactionId == null) {
            fTransactionIdentity = sGuidGenerator.generateKey();
            
            cache.addParamOut("TxnTraceId", fTransactionIdentity);
        }
        
        /* Set the Correlation Id Information In Parent Process */
        HashMap ctxMap = getProcessContextMap(parentContext);
        // A fresh map is stored back into the parent context below, so the parent gains a map even
        // if it had none.
        if ( ctxMap == null ) {
            ctxMap  = new HashMap();
        }

        new CorrelationId();
        SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
        cache.markNextCrossProcessCallAsNonBlocking();
        
        // ITracer_finishTrace casts the stored value based on this same setting, so a change
        // between the two would cause a ClassCastException, which that method catches.
        if (TibcoBWUtils.isSerializationEnabled()) {
            correlationData = cache.getOutgoingSerializableInstance();
        }
        else {
            ThreadCorrelationId cid = new ThreadCorrelationId();
            correlationData = cid.getOutgoingStringFromInstance();
        }
        
        if (correlationData != null)  {
            ctxMap.put("CorID", correlationData);
        }
        
        setProcessContextMap(parentContext, ctxMap);

    }


    /**
     * Failures are logged only at debug level, so a map that cannot be written is easy to miss.
     */
    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);
        }
        catch( Exception e ) {
            fLogger.debug("SpawnedProcessCorrelationTracer::Error in setProcessContextMap :" + e.toString());
        }
    }
    
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        try {
            // The parent context is the invoked object and the spawned context is the return
            // value, which is why this work happens at finish time.
            Object parentProcessContext = data.getInvocationObject();
            boolean debug = fLogger.isDebugEnabled(); 
            Object correlationData = new Object(); 
            
             /* set the correlation info into parent process context */
            setCorInfoInParentProcess(parentProcessContext);

            /* Retrieve spawned job process context */
            Object spawnedProcessContext = data.getInvocationReturnValueAsObject();
            
            /* Obtain parent and spawned process context maps */
            HashMap parentCtxMap = getProcessContextMap(parentProcessContext);
            HashMap spawnedCtxMap = getProcessContextMap(spawnedProcessContext);

            if ( parentCtxMap == null ) {
                parentCtxMap  = new HashMap();
            }
            if ( spawnedCtxMap == null ) {
                spawnedCtxMap = new HashMap();
            }
            
            if (parentCtxMap.containsKey("CorID")) {
                if (TibcoBWUtils.isSerializationEnabled()) {
                    correlationData = (SharedCrossProcessData.SerializableSharedCrossProcessData)parentCtxMap.get("CorID");
                }
                else {
                    correlationData = (String)parentCtxMap.get("CorID");
                }   
                
            
                if (debug) {
                    fLogger.debug("Found Correlation ID from Parent Job:" + correlationData);    
                }
            
                if (correlationData != null) {
                    spawnedCtxMap.put("CorID", correlationData);
                }
                
                // is_Spawned is added after the map is stored, but to the same HashMap instance,
                // so the stored map still receives it.
                setProcessContextMap(spawnedProcessContext, spawnedCtxMap);
                spawnedCtxMap.put("is_Spawned","true");
            }
            else if (debug) {
               fLogger.debug ("Could not set the Correlation Id in spawned job.");
            }
            
            // The return value is set back to the same spawned context object.
            data.IParameterizedMethodTracer_setReturnValue(spawnedProcessContext);
            
        } catch (Throwable e) {
             fLogger.debug("SpawnedProcessCorrelationTracer:ITracer_finishTrace : Error in correlation");
        }
        super.ITracer_finishTrace(tracerIndex, data);
    }


}
