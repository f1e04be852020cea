/*
 * Blame-point tracing of a SOAP request that runs only when the request has at least one body
 * entry. ITracer_startTrace decides this once and stores the result as a Boolean in the
 * InvocationData. ITracer_finishTrace reads that same flag, so the parent start and finish are
 * either both called or both skipped. Namespace and operation name values from the InvocationData
 * are attached as extra component parameters. They are also supplied through the parameter
 * callback this class registers.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class WebServices65SoapBlameTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    public WebServices65SoapBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // A null InvocationData skips tracing entirely, in both start and finish.
        if(data == null)
            return;
        WMUtils.getLogger().debug("WebServicesSoapBlameTracer::startTrace()");
        try
        {
        	Iterator bodyElems = null;
            Object idataObj = data.getInvocationParameterAsObject(0);
            Object objArr[] = {
                idataObj, "soapRequestData"
            };
            Object soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);
            Vector entries = (Vector)WMUtils.invokeMethodOnObject(soapReq, "getBodyEntries");
            if(entries != null)
                bodyElems = entries.iterator();
            // A missing or empty body-entry Vector marks the endpoint invalid.
            if(bodyElems != null && bodyElems.hasNext())
            {
                WMUtils.getLogger().debug("WebServicesSoapBlameTracer::endpoint valid");
                // The flag is written before it is read back at the end of this method and again
                // in ITracer_finishTrace.
                data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", true);
            } else
            {
                data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", false);
            }
            String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
            String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
            // Null or empty namespace and operation values are skipped rather than added as blank
            // parameters.
            if(nameSpace != null && nameSpace.length() > 0)
                getComponentTracer().addExtraParameter("namespace", nameSpace);
            if(operationName != null && operationName.length() > 0)
                getComponentTracer().addExtraParameter("operationname", operationName);
            // The callback is set only if none is initialized yet, so a callback registered
            // earlier for this invocation is kept.
            if(!data.isParameterCallbackInitialized())
                data.setParameterCallback(this);
            boolean isvalid = false;
            Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
            if(endpt != null)
                isvalid = ((Boolean)endpt).booleanValue();
            // When the endpoint is invalid the parent start is skipped, and the stored false flag
            // makes finish skip the parent finish too.
            if(isvalid)
                super.ITracer_startTrace(tracerIndex, data);
        }
        catch(Exception exception)
        {
            WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", exception);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        if(data == null)
            return;
        WMUtils.getLogger().debug("WebServicesSoapBlameTracer::finishTrace()");
        try
        {
            boolean isvalid = false;
            // A missing flag counts as invalid, for example when start failed before storing it,
            // so finish never runs the parent finish without the flag set true.
            Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
            if(endpt != null)
                isvalid = ((Boolean)endpt).booleanValue();
            if(isvalid)
                super.ITracer_finishTrace(tracerIndex, data);
        }
        catch(Exception exception)
        {
            WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", exception);
            WMUtils.getLogger().debug((new StringBuilder("Error in WSSoapNameFormatter::")).append(exception.getMessage()).toString());
        }
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        // The same null and empty filtering as in ITracer_startTrace applies to the callback's
        // parameter map.
        String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        if(nameSpace != null && nameSpace.length() > 0)
            parameters.put("namespace", nameSpace);
        if(operationName != null && operationName.length() > 0)
            parameters.put("operationname", operationName);
    }
}
