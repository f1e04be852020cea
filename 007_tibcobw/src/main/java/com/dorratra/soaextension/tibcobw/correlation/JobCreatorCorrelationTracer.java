/*
 * Stamps a correlation ID into a job's context map when the traced call finishes, so later work on
 * that job can be tied back to the current transaction. ITracer_finishTrace reads the map from the
 * invocation object through a reflected field, or creates one if there is none. It adds
 * correlation data only when the map has no "CorID" entry yet. That data comes from the component
 * tracer's cross-process cache, either as a serializable snapshot or as a string, depending on
 * TibcoBWUtils.isSerializationEnabled. The map is then written back, and the superclass finish
 * step runs last in every case.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class JobCreatorCorrelationTracer extends CorrelationTracer implements KConstants {

    public JobCreatorCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Reads the map through the field returned by TibcoReflectionCache.getF_Job_M. Any failure,
     * including a value that is not a HashMap, is logged at info level and yields null, which the
     * caller replaces with a new empty map.
     */
    private HashMap getProcessContextMap(Object processContext) {
        HashMap ctxMap = null;

        try {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
        } catch (Exception e) {
            fLogger.info("Exception in getProcessContextMap :" + e.toString());
        }
        return ctxMap;

    }

    /**
     * Writes the map back into the same reflected field. Failures are logged and swallowed, so
     * they do not propagate into the traced call.
     */
    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);
        } catch (Exception e) {
            fLogger.info("Exception in setProcessContextMap :" + e.toString());
        }
    }
    
    /**
     * Invokes the job's workflow getter reflectively with no arguments. It returns null and logs
     * an error if the lookup or the call fails.
     */
    private Object getWorkFlow(Object job) {

        Object workflow = null;

        try {            
            workflow = TibcoReflectionCache.getKM_Job_getWorkflow(job).invoke(job, EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            TibcoBWUtils.getLogger()
                    .error("JobCreatorCorrelationTracer::getWorkFlow:Could Not retrieve the workflow");
        }
        return workflow;

    }

    /**
     * Reads the workflow's name reflectively. It returns null on any failure, including a result
     * that is not a String.
     */
    private String getWorkFlowName(Object workflow) {

        String name = null;
        try {
            name = (String) TibcoReflectionCache.getM_Workflow_getName(workflow).invoke(workflow, EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            TibcoBWUtils.getLogger()
                    .error("JobCreatorCorrelationTracer::getWorkFlowName:Could Not retrieve the workFlowName");
        }
        return name;
    }

    public void ITracer_finishTrace(int traceIndex, InvocationData data) {
        Object processContext = data.getInvocationObject();
        boolean debug = fLogger.isDebugEnabled();
        try {
            Object correlationData = new Object();
            HashMap ctxMap = null;

            // A null invocation object skips the lookup, so processing continues with a new empty
            // map.
            if (processContext != null) {
                ctxMap = getProcessContextMap(processContext);
            }

            if (ctxMap == null) {
                ctxMap = new HashMap();
            }
            /**
             * Only write a correlation-ID into the processContext hashmap if it holds none yet.
             */

            if (!ctxMap.containsKey("CorID")) {
                // The instance is discarded; only its construction runs here.
                new CorrelationId();

                SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
                // The next cross-process call is marked non-blocking before the outgoing data
                // below is taken from the cache.
                cache.markNextCrossProcessCallAsNonBlocking();
               
                // ProcessCorrelationTracer.ITracer_startTrace reads "CorID" back using the same
                // switch and casts it to either SerializableSharedCrossProcessData or String. Both
                // sides must therefore see the same setting.
                if (TibcoBWUtils.isSerializationEnabled()) {
                    correlationData = cache.getOutgoingSerializableInstance();
                } else {
                    ThreadCorrelationId tcIGId = new ThreadCorrelationId();
                    correlationData = tcIGId.getOutgoingStringFromInstance();
                }
                     
                // A null result leaves the map untouched, and nothing is written back.
                if (correlationData != null) {
                    if (debug)
                        fLogger
                                .debug("JobCreatorCorrelationTracer::ITracer_finishTrace Inserting Correlation Id "
                                        + correlationData);
                    ctxMap.put("CorID", correlationData);
                    
                    // When the multi-boundary blame stack is enabled, the feature is enabled for
                    // the cache's correlation ID only if no frontend is recorded for that ID yet.
                    // This keeps a repeated ID from enabling it twice.
                    if (TibcoBWUtils.isMBBSEnabled()) {
                        MultiBoundaryBlameStackFeature blamestackfeature = MultiBoundaryBlameStackFeature.instance
                                .get();

                        String corId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();

                        if (blamestackfeature != null && !blamestackfeature.isFrontendAvailable(corId)) {
                            if (debug) {
                                this.fLogger.debug("JobCreatorCorrelationTracer:: Adding frontend: "
                                        + blamestackfeature.getFrontendComponent() + " for id:");

                                this.fLogger
                                        .debug("JobCreatorCorrelationTracer:: Collector size: "
                                                + blamestackfeature.getCollector().getCollector().size());
                            }
                            blamestackfeature.enable(corId);
                        }
                    }
                    // A map freshly created above is not attached to the job until this write. A
                    // map that came from the job was already changed in place by the put.
                    setProcessContextMap(processContext, ctxMap);

                }
            }

        } catch (Throwable exception) {
            fLogger.error("JobCreatorCorrelationTracer:ITracer_finishTrace : Unexpected Error."
                    + exception.toString());

        }
        // This runs after the catch, so the superclass finish step happens even when stamping
        // fails.
        super.ITracer_finishTrace(traceIndex, data);
    }
    
   
}
