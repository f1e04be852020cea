/*
 * Wraps the web service blame point tracer so that it runs only for invocations whose SOAP request
 * has at least one body entry. ITracer_startTrace reads soapRequestData from the first invocation
 * argument and stores the outcome as a Boolean under the wsendpoint.isvalid key. It delegates to
 * the superclass only when that flag is true, and ITracer_finishTrace reads the same key, so
 * finish is delegated only where start was. It also adds namespace and operation name parameters
 * and takes its metric names from FaultFeature's fault naming.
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
import java.util.Vector;

public class WebServices65SoapBlameTracer extends WebServiceBlamePointTracer
{

    public WebServices65SoapBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // Null data is ignored, here and in finishTrace.
        if (data != null)
        {
            WMUtils.getLogger().debug("WebServicesSoapBlameTracer::startTrace()");

            try 
            {
            	Object idataObj = data.getInvocationParameterAsObject(0);
            	
            	Object[] objArr = {idataObj, "soapRequestData"};
            	Object soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);
            	Iterator bodyElems = null;
            	// A null result leaves bodyElems null, which marks the endpoint invalid.
            	Vector entries = (Vector) WMUtils.invokeMethodOnObject(soapReq, "getBodyEntries");
                if (entries != null)
                	bodyElems = entries.iterator();
                //check if we were able to get body elements
                if (bodyElems != null && bodyElems.hasNext())
	                {
	                    // make sure the iterator has valid body elements
	                    WMUtils.getLogger().debug("WebServicesSoapBlameTracer::endpoint valid");
	                    data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", Boolean.valueOf(true));
	                } else
	                {
	                    data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", Boolean.valueOf(false));
	                }
            	// Reads back the flag just stored, so a request with two body entries yields true
            	// and starts the superclass trace.
            	boolean isvalid = false;
                Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
                if (endpt != null)
                    isvalid = ((Boolean) endpt).booleanValue();
                if (isvalid)
                    super.ITracer_startTrace(tracerIndex, data);
            } catch (Exception e)
            {
                // Any failure, including a bad cast of the body entries, leaves the superclass
                // trace unstarted; if it happens before the flag is stored, finishTrace finds null
                // and skips as well.
                WMUtils.handleError(this.getAgent(), "ERROR_IN_WM_TRACER", e);
            }
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        if (data != null)
        {
            WMUtils.getLogger().debug("WebServicesSoapBlameTracer::finishTrace()");
            try
            {

                boolean isvalid = false;
                // A missing flag counts as false, which matches the case where startTrace never
                // stored it.
                Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");

                if (endpt != null)
                    isvalid = ((Boolean) endpt).booleanValue();
                if (isvalid)
                 super.ITracer_finishTrace(tracerIndex, data);
            } catch (Exception e)
            {
                WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
                WMUtils.getLogger().debug("Error in WSSoapNameFormatter::" + e.getMessage());
            }
        }
    }

    /**
     * Adds only non-empty values, so a missing or "" namespace leaves no namespace entry in the
     * map.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        String nameSpace = (String) data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operationName = (String) data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

        if (nameSpace != null && nameSpace.length() > 0)
            parameters.put("namespace", nameSpace);
        if (operationName != null && operationName.length() > 0)
            parameters.put("operationname", operationName);
    }

    /**
     * Metric names for this tracer come from FaultFeature's fault naming for the component.
     */
    protected String getFormattedMetricName(String componentName)
    {
        return FaultFeature.getFaultsMetricName(componentName);
    }
}
