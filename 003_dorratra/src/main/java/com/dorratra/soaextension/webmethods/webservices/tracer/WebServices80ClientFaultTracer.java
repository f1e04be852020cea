/*
 * Sets up the component name at the start of a client call. The operation name comes from
 * "wsdOperationName" on the first invocation parameter, and the WSD name comes from WMUtils. Both
 * go to the inherited processWsName together with an empty service name.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WebServices80ClientFaultTracer extends WebServicesClientFaultTracer {

	public WebServices80ClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        WMUtils.getLogger().debug("WSClientFaultTracer::startTrace()");
        try
        {
            // The service name stays empty; only the operation and WSD name are looked up here.
            String wsname = "";
            String operation = "";
            Object idataObj = data.getInvocationParameterAsObject(0);
            Object objArr[] = { idataObj, "wsdOperationName" };
            operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
            String wsdName = WMUtils.getWsdNameForVersion8x();
            processWsName(data, wsname, operation, wsdName);
        }
        catch(Exception exception)
        {
            // Lookup failures are reported and logged, and the traced call continues untraced.
            WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", exception);
            WMUtils.getLogger().debug((new StringBuilder("Error in Fault Tracer:")).append(exception.getMessage()).toString());
        }
    }
}
