/*
 * Records SOAP faults for a traced call by reading fault text from the first invocation argument
 * through its reflectively resolved string-value method. When that text is present, it sends a
 * fault snapshot and marks the transaction with the message "SOAP Fault: <component>: <text>".
 * constructTransactionElement builds the faulted blame element that carries a single
 * "<component>:SOAP Faults Per Interval" metric, and updateCustomMetricsIfAny increments that
 * metric. The blame key joins the component name and the same metric label with "|".
 */
package com.dorratra.soaextension.tibcobw.webservice.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracer for SOAP fault.
 */
public class SOAPFaultTracer extends BlamePointTracer {
    String objString = null;
    /**
     * Used both in the metric name, after ":", and in the blame key, after "|".
     */
    public static final String SOAP_FAULT_PER_INTERVAL = "SOAP Faults Per Interval";

    public SOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                           Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Any exception is caught and reported, so fault accounting never throws into the traced call.
     */
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) {
        try {
            boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
            // Runs before the invocation arguments are read.
            formatParameterizedResource(data);
            Object invObj = data.getInvocationObject();
            // Per invocation, so a previous fault message is never reported again
            String objString = null;

            // Get Error Message from the first parameter - XiNode
            if (invObj != null) {
                // The fault text comes from argument 0, but only when the invocation object is
                // non-null.
                Object xiNodeObject = data.getInvocationParameterAsObject(0);
                if (xiNodeObject != null) {
                    Method mAttribute = TibcoReflectionCache.getMAttributeGetStringValue(xiNodeObject);
                    // The resolved method is called with no arguments; its result is cast to
                    // String.
                    Object xiNodeObj = mAttribute.invoke(xiNodeObject, KConstants.EMPTY_OBJECT_ARRAY);
                    if (xiNodeObj != null) {
                        objString = (String) xiNodeObj;
                    }
                }
            }

            // Only a non-null string triggers the snapshot and the transaction decoration.
            if (objString != null) {
                String errorMessage = "SOAP Fault: " + start.getComponentName() + ": " + objString;
                if (isDebugEnabled) {
                    TibcoBWUtils.getLogger().debug(errorMessage);
                }

                FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, getAgent());
                FaultFeature.decorateTransactionsWithFault(data, errorMessage);
            }

            // This runs whether or not fault text was found, so every invocation whose start
            // element is a FaultedBlameTransactionElement adds to the fault count.
            if (start instanceof FaultedBlameTransactionElement) {
                FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement) start;
                FaultFeature.incrementFaultMetric(faultelem, data);

            }
        } catch (Exception bomb) {
            // The report includes the current thread and the string form of data, to place the
            // failure.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_SOAPFAULTTRACER" +
                    " Thrown in Thread " +
                    Thread.currentThread() +
                    "DATA IS " + data
                    , bomb);
        }

    }

    @Override
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
                                                                 boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
                                                                 IBlameTransactionElement start, ProbeInformation info) {
        // The map stays empty: this element registers no extra agent metrics beyond the fault
        // metric.
        Map agentMetrics = new HashMap();

        // For example, component "Svc" gives the metric "Svc:SOAP Faults Per Interval".
        AgentMetric[] soapFaults = createErrorsMetric(componentName + ":"+  SOAP_FAULT_PER_INTERVAL);

        // The null slots mean no error repository is attached; only the SOAP fault metric is wired
        // in.
        return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent,
                previous, start, agentMetrics, null, null, null, null, null, info, soapFaults);
    }

    @Override
    protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data) {
        Object key = getBlameKey(data);
        return ABlameComponent.getInstance(key);
    }

    protected Object getBlameKey(InvocationData data) {
        // For example, component "Svc" gives the key "Svc|SOAP Faults Per Interval", so
        // invocations of the same component share one blame component.
        return getComponentName(data) + "|" + SOAP_FAULT_PER_INTERVAL;
    }

}
