/*
 * Limits the blame-point tracing inherited from WebServiceBlamePointTracer to invocations whose
 * object prints as "pub.client:soapHTTP", ignoring case. The start call stores the match result as
 * a Boolean in the InvocationData, and the finish call reads it back, so start must run first on
 * the same data. Errors in either call go to WMUtils.handleError instead of propagating.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class WSClient65HTTPBlameTracer extends WebServiceBlamePointTracer {


    public WSClient65HTTPBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        try {
            if (data.getInvocationObject().toString().equalsIgnoreCase("pub.client:soapHTTP")) {
                data.put("com.dorratra.soa.webmethods.wsclient", true);
                super.ITracer_startTrace(tracerIndex, data);
            } else {
                // The flag is stored as false here too, so finish finds a value and skips the
                // parent's finish for non-matching invocations.
                data.put("com.dorratra.soa.webmethods.wsclient", false);
            }
        } catch (Exception e) {
            WMUtils.handleError(getAgent(), WSBlamePointTracer.ERROR_IN_WM_TRACER, e);
        }

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        try {
            // If no flag was stored, the cast gives null and unboxing throws NullPointerException,
            // which the catch below passes to handleError.
            boolean isclient = (Boolean)data.get("com.dorratra.soa.webmethods.wsclient");

            if (isclient)
                super.ITracer_finishTrace(tracerIndex, data);
        } catch (Exception e) {
            WMUtils.handleError(getAgent(), WSBlamePointTracer.ERROR_IN_WM_TRACER, e);
        }
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data,
                                                               Map parameters) {

        String nameSpace =
            (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operationName =
                (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
            // A null or empty namespace or operation name is left out of the map rather than added
            // as a blank entry.
            if (nameSpace != null && nameSpace.length() > 0)
                parameters.put("namespace", nameSpace);
            if (operationName != null &&
                operationName.length() > 0)
                parameters.put("operationname",
                      operationName);
    }
    
    protected String getFormattedMetricName(String componentName) {
        // Metric names for this tracer come from the fault-metric naming instead of the parent's
        // format.
        return FaultFeature.getFaultsMetricName(componentName);
    }
}
