/*
 * Blame-point tracing of web-service calls that always delegates to the parent start and finish,
 * without any endpoint check. Start stores the component name at the tracer index and attaches
 * non-empty namespace and operation name values as extra parameters. It also registers this object
 * as the parameter callback, which supplies the same two values later.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class WebServicesBlameTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
    public WebServicesBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    	try
    	{
    		WMUtils.getLogger().debug("WebServicesBlameTracer::startTrace()");
	    	// The component name is stored before the parent start runs, so the parent can use it
	    	// for this tracer index.
	    	String component = getComponentName(data);
	        data.setComponentNameAt(component, tracerIndex);
	        String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
	        String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
	        if(nameSpace != null && nameSpace.length() > 0)
	        	getComponentTracer().addExtraParameter("namespace", nameSpace);
	        if(operationName != null && operationName.length() > 0)
	        	getComponentTracer().addExtraParameter("operationname", operationName);
	        // Registration happens only if no callback is set yet, so an existing callback for
	        // this invocation is not replaced.
	        if(!data.isParameterCallbackInitialized())
	        	data.setParameterCallback(this);
	        super.ITracer_startTrace(tracerIndex, data);
    	}
        catch(Exception exception)
        {
            WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", exception);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        try
        {
            WMUtils.getLogger().debug("WebServicesBlameTracer::finishTrace()");
            // Exceptions from the parent finish are reported and not passed on to the traced call.
            super.ITracer_finishTrace(tracerIndex, data);
        }
        catch(Exception exception)
        {
            WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", exception);
        }
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        // Both values are read again at callback time; null or empty ones are left out of the map.
        String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        if(nameSpace != null && nameSpace.length() > 0)
            parameters.put("namespace", nameSpace);
        if(operationName != null && operationName.length() > 0)
            parameters.put("operationname", operationName);
    }
}
