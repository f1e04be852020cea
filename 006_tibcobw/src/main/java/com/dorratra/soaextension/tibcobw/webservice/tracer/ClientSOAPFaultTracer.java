package com.dorratra.soaextension.tibcobw.webservice.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is responsible for counting SOAP Faults and Errors on the client side.
 *
 * When an error occurs, it is reported as an error and increments the error metric. If the error is a SOAP Fault,
 * it is additionally reported as a fault and increments the SOAP fault metric
 * named "SOAP Faults Per Interval".
 *
 * @see com.dorratra.introscope.agent.feature.ErrorFeature, com.dorratra.introscope.agent.feature.FaultFeature
 * @see SOAPFaultTracer
 */

public class ClientSOAPFaultTracer extends BlamePointTracer {
    /**
     * Instance field, read once when the tracer is constructed. Later log level changes are not
     * seen by this tracer.
     */
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

    public ClientSOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                 Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * This is the major method where processing of the error thrown occurs.
     * @param data standard information about the probe's invocation.
     * @param component name of component from which the error was thrown.
     * @param start the start transaction element.
     * @throws NoSuchMethodException Thrown if a particular method cannot be found.
     * @throws IllegalAccessException Thrown if a reflectively invoked method is not accessible.
     * @throws InvocationTargetException Thrown when an exception is thrown by a method invoked through java.lang.reflect.
     */
    private void processError(InvocationData data, String component, WilyTransactionElement start)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        boolean soapFlag = false;
        String objString = null;
        Object error;

        // Only called after hasInvocationThrownException(), so a thrown value is present.
        error = data.getInvocationThrownException();

        // Retrieving the error as a SoapFault
        Object fData = TibcoReflectionCache.getMgetData(error);
        // A non-null data object marks the exception as a candidate SOAP fault. Otherwise only the
        // plain error path below runs.
        if (fData != null) {
            Method mAttribute = TibcoReflectionCache.getMAttributeGetStringValue(fData);
            // The fault counts as a SOAP fault only when this string value is non-null. A data
            // object without a string value is handled as a plain error only.
            Object fDataObj = mAttribute.invoke(fData, KConstants.EMPTY_OBJECT_ARRAY);
            if (fDataObj != null) {
                objString = (String) fDataObj;
            }

            if (objString != null) {
                soapFlag = true;
            } else {
                soapFlag = false;
            }
            // if it is a SOAP fault
            if (soapFlag) {
                String errorMessage = "SOAP Fault: " + start.getComponentName() + ": " + objString;
                if (isDebugEnabled) {
                    TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - SOAP Fault Message: " + errorMessage);
                }

                FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, getAgent());
                FaultFeature.decorateTransactionsWithFault(data, errorMessage);

                // The fault metric can only be incremented on the element type that
                // constructTransactionElement builds. Any other start element gets the snapshot
                // and decoration but no count.
                if (start instanceof FaultedBlameTransactionElement) {
                    FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement) start;
                    FaultFeature.incrementFaultMetric(faultelem, data);
                }
            }
        }
        // Process the error as a normal error
        Throwable errorNew = (Throwable) error;
        // Example: component "Client" and a RuntimeException("boom") give "Client:
        // java.lang.RuntimeException: boom".
        String errorMessage = component + ": " + errorNew.getClass().getName() + ": " + errorNew.getMessage();
        if (isDebugEnabled) {
            TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - Error Message: " + errorMessage);
        }

        ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
        ErrorFeature.decorateTransactionsWithError(data, errorMessage);
        ErrorFeature.incrementErrorMetric(start, data);
    }

    /**
     * Constructs ClientSOAPFaultTracer's Transaction Element.
     * @param key blame key identifying attached component.
     * @param componentName name of blame component.
     * @param blameStatus current blame status.
     * @param isStartTrace true if method starts a blame transaction, false if marks it as already in progress.
     * @param parent parent transaction element if this is to be child of another node in transaction flow.
     * @param previous previous transaction element if this is to be sibling of another node in transaction flow.
     * @param start transaction element representing start of blame trasaction in transaction flow.
     * @param info information about probe.
     * @return WilyTransactionElement.
     */
    @Override
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
                                                                 boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
                                                                 IBlameTransactionElement start, ProbeInformation info) {
        // The errors metric is registered in agentMetrics under its shared data structure and also
        // passed as errorsSds. The SOAP faults metric goes in separately as the last argument.
        Map agentMetrics = new HashMap();
        // Example: component "Client" gives "Client:Errors Per Interval".
        AgentMetric[] errorMetric = createErrorsMetric(componentName + ":"+  "Errors Per Interval");
        CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
        // Shared data structure holding the data gathered for the errors metric
        IRepository errorsSds = new SharedDataStructure2(wrapper);
        agentMetrics.put(errorsSds, errorMetric);

        AgentMetric[] soapFaults = createErrorsMetric(componentName + ":"+  "SOAP Faults Per Interval");

        // Creating FaultedBlameTransactionElement
        return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent,
                previous, start, agentMetrics, null, null, null, errorsSds, null, info, soapFaults);
    }

    /**
     * Processes the thrown exception, if any, as an error and possibly a SOAP fault.
     * @param start blame transaction element representing beginning of blame transaction.
     * @param data standard information about the probe's invocation.
     */
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) {
        // Invocations that return normally record nothing. Failures while processing are reported,
        // not rethrown, so the traced call is unaffected.
        if (data.hasInvocationThrownException()) {
            try {
                String componentName = start.getComponentName();
                processError(data, componentName, start);
            } catch (Exception bomb) {
                TibcoBWUtils.handleError(getAgent(), "ERROR_IN_CLIENT_SOAPFAULT_TRACER", bomb);
            }
        }
    }

    /**
     * Overrides getBlameComponent from the BlamePointTracer.
     * @return ABlameComponent key identifying attached component.
     */
    @Override
    protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data) {
        Object key = getBlameKey(data);
        return ABlameComponent.getInstance(key);
    }

    protected Object getBlameKey(InvocationData data) {
        // Example: component "Client" gives the key "Client|SOAP Faults Per Interval".
        return getComponentName(data) + "|" + "SOAP Faults Per Interval";
    }

}
