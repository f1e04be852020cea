package com.dorratra.powerpack.webservices.extension.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Blame point of a web-service call: the standard blame metrics of the component, its SOAP faults
 * counted under getFormattedMetricName(component), and the call's trace parameters given by the
 * subclass (IInvocationDataParameterCallback_addParameters).
 */
public class WebServiceBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    public WebServiceBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        if (!data.isParameterCallbackInitialized()) {
            data.setParameterCallback(this);
        }
        super.ITracer_startTrace(tracerIndex, data);
    }

    /**
     * The element of the standard blame point, with its SOAP faults going to the fault metric.
     */
    protected WilyTransactionElement constructTransactionElement(Object key, String name, int blameStatus,
            boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation probeInformation) {
        WilyTransactionElement standard = super.constructTransactionElement(key, name, blameStatus, isStartTrace,
                parent, previous, start, probeInformation);
        Map<IRepository, AgentMetric[]> metrics = new HashMap<IRepository, AgentMetric[]>();
        return FaultFeature.createFaultedBlameTransactionElement(key, name, blameStatus, isStartTrace, parent,
                previous, start, metrics, standard.getTimerRepository(), standard.getPerIntervalRepository(),
                standard.getConcurrentInvocations(), standard.getErrorsRepository(), null, probeInformation,
                createErrorsMetric(getFormattedMetricName(name)), false, false, true);
    }

    /**
     * The name of the fault metric of the component.
     */
    protected String getFormattedMetricName(String componentName) {
        return FaultFeature.getFaultsMetricName(componentName);
    }

    /**
     * The call's transaction trace parameters; none by default.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
    }
}
