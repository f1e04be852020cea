/*
 * Builds the metric component name for a web service client call from the service's target
 * namespace and the operation name. The operation comes from the wsdOperationName value of the
 * first invocation argument. The namespace comes from looking up the web service descriptor by the
 * name WMUtils supplies and calling its target-namespace method. Both values are made
 * resource-safe, replaced with defaults when empty, stored on the InvocationData and substituted
 * into the name parameter's placeholders.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class WebServices80ClientFaultTracer extends WebServicesClientFaultTracer
{
    public WebServices80ClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Get the namespace of the service and the name of the operation, and combine them to create a format compatible with the metric name
     */
    @Override
    protected String getComponentName(InvocationData data)
    {
        // Starts empty, so any value not reached before an exception ends up as the Unknown
        // default below.
        String wsname = "";
        String operation = "";
        try
        {
        	Object idataObj = data.getInvocationParameterAsObject(0);
        	Object[] objArr = {idataObj, "wsdOperationName"};
        	operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
        	
        	String wsdName = WMUtils.getWsdNameForVersion8x();
        	Object[] objArrCreate = {wsdName};
        	Object nsObj = WMUtils.invokeCreateOnName(objArrCreate);
        	Object[] nsObjArr = {nsObj};
        	Object wsdObj = WMUtils.invokeGetWSDescOnNamespace(nsObjArr);
        	
        	// Without a descriptor the namespace stays empty and becomes UnknownService.
        	if (wsdObj != null){
        		Method targetnamespacemth = WMUtils.getTargetNSonWSD(wsdObj);
        		wsname = (String) targetnamespacemth.invoke(wsdObj);
        	}
        	WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Namespace:" + wsname);
        	WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Operation:" + operation);
        } catch (Exception e)
        {
            WMUtils.handleError(this.getAgent(), "ERROR_IN_FAULT_TRACER", e);
            WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
        }
        wsname = WMUtils.formatToBeResourceSafe(wsname);
        // The null check covers formatToBeResourceSafe returning null as well as an empty result.
        if (wsname == null || wsname.equals(""))
            wsname = "UnknownService";
        operation = WMUtils.formatToBeResourceSafe(operation);
        if (operation == null || operation.equals(""))
            operation = "UnknownOperation";
        data.put("ServiceName", wsname);
        data.put("Operation", operation);
        WMUtils.getLogger().debug("WSClientFaultTracer::Got ServiceName as:" + wsname + " & Operation as:" + operation);
        // With name "WS|{namespace}|{operationname}", namespace "urn_quotes" and operation
        // "getQuote", the result is "WS|urn_quotes|getQuote"; a placeholder that is absent from
        // the name is left alone.
        String component = getParameter("name");
        if (component.indexOf("{namespace}", 0) >= 0)
            component = StringUtils.replace(component, "{namespace}", wsname);
        if (component.indexOf("{operationname}", 0) >= 0)
            component = StringUtils.replace(component, "{operationname}", operation);
        // Stored so that code reading ComponentName from data sees the same name this method
        // returns.
        data.put("ComponentName", component);
        return component;
    }

}
