/*
 * Lets the base web service blame tracer run only for requests whose SOAP body has at least one
 * element, and keeps start and finish in step through a flag in the InvocationData.
 * ITracer_startTrace reads "soapRequestData" from the first parameter, stores the flag and
 * registers this tracer as the parameter callback before starting the base trace.
 * ITracer_finishTrace reads the flag back before finishing. The callback supplies "namespace" and
 * "operationname" from values that other code stores in the InvocationData, and metric names are
 * turned into fault metric names.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;
import java.util.Map;

/**
 * Delegates to the base web service blame tracer only when the SOAP request body has at least one
 * element. The outcome is stored under "com.dorratra.soa.webmethod.wsendpoint.isvalid".
 */
public class WebServicesSoapBlameTracer extends WebServiceBlamePointTracer
{
    public WebServicesSoapBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    public void ITracer_startTrace(int tracerPosition, InvocationData data)
    {
    	if(data != null)
    	{
	        try
	        {
    			Object idataObj = data.getInvocationParameterAsObject(0);
	        	
	        	Object[] objArr = {idataObj, "soapRequestData"};
	        	Object soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);
	        	
	        	// The body comes from the request's getSOAPBody; a null body leaves the iterator
	        	// null, and the endpoint is marked invalid.
	        	Object bodyObj = WMUtils.invokeMethodOnObject(soapReq, "getSOAPBody");
	        	
	        	Iterator bodyElems = null;
	        	if (bodyObj != null) 
	        	{
		            bodyElems = (Iterator)WMUtils.invokeMethodOnObject(bodyObj, "examineAllBodyElements");
	        	}
	
	        	// the endpoint is only traced when the request body has elements
	        	if(bodyElems != null && bodyElems.hasNext())
	        	{
	        		WMUtils.getLogger().debug("WebServicesSoapBlameTracer::endpoint valid");
	    			data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid",true);
	        	}
	        	else
	        	{
	        		data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid",false);
	        	}	        	
	
	            // Registers the callback only if none is set, so an existing callback on this
	            // InvocationData is not replaced.
	            if (! data.isParameterCallbackInitialized())
	            {
	                data.setParameterCallback(this);
	            }
	
	            boolean isvalid = false;
	            Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
	            if(endpt != null)
	              isvalid = ((Boolean)endpt).booleanValue();
	            if(isvalid)
	            	super.ITracer_startTrace(tracerPosition, data);
	        }
	        catch (Exception ex)
	        {
	        	WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", ex);
	            WMUtils.getLogger().debug(new StringBuilder("Error in WSSoapNameFormatter::").append(ex.getMessage()).toString());
	        }
    	}
    }
    
    
    public void ITracer_finishTrace(int tracerPosition, InvocationData data)
    {
        if (data != null)
        {
            try
            {
            	boolean isvalid = false;
            	// Reads the flag written by ITracer_startTrace, so the base finish runs only when
            	// the base start ran.
            	isvalid = ((Boolean)data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid")).booleanValue();
            	if(isvalid)
            		super.ITracer_finishTrace(tracerPosition, data);
            }
            catch (Exception ex)
            {
            	WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", ex);
                WMUtils.getLogger().debug(new StringBuilder("Error in WSSoapNameFormatter::").append(ex.getMessage()).toString());
            }
        }
    }
                      
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        // A missing or empty value is left out of the map, so only non-empty namespace and
        // operation names are supplied.
        String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        if ((nameSpace != null) && (nameSpace.length() > 0))
        {
            parameters.put("namespace", nameSpace);
        }
        if ((operationName != null) && (operationName.length() > 0))
        {
            parameters.put("operationname", operationName);
        }
    }
    
    protected String getFormattedMetricName(String componentName) 
    {
        // Every component name this tracer formats becomes the faults metric name for that
        // component.
        return FaultFeature.getFaultsMetricName(componentName);
    }
}
