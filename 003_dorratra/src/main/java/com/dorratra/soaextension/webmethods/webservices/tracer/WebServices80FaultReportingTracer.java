/*
 * All of the work happens when the traced call finishes. The WSD object and SOAP action are read
 * by reflection from the invoked object, and the action is passed to a reflectively found binder
 * lookup. Whether a binder was found is recorded in the InvocationData under "isBinderNotNull".
 * The inherited processComponent then receives these values, and the parent finish runs after it.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebServices80FaultReportingTracer extends WebServicesFaultReportingTracer {
	
	protected final static String kFaultTracerErrorKey = "ERROR_IN_FAULT_TRACER";

    public WebServices80FaultReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Nothing happens at start; the fields read in ITracer_finishTrace are taken only after the
     * call completes.
     */
    public void ITracer_startTrace(int index, InvocationData data)
    {
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        try
        {
            Object wsdObj = null;
            Object soapactionObj = null;
            Object soapMsg = null;
            Object wsImplObject = null;
            wsImplObject = data.getInvocationObject();
            // Get a reference to the Wsd and SoapAction fields.
            Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
            wsdObj = wsdObjectField.get(wsImplObject);
            Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
            // The SOAP action is cast to String, so a value of another type throws and is handled
            // by the catch below.
            soapactionObj = (String)soapActionField.get(wsImplObject);
            if(wsdObj != null && soapactionObj != null)
            {
            	Class clArr[] = { String.class };
            	Object obArr[] = { soapactionObj };
            	// The binder lookup method is resolved with a single String parameter matching the
            	// SOAP action argument.
            	Method binderMth = WMUtils.getFindBinderonWSD( wsdObj, clArr);
            	Object binderObj = binderMth.invoke( wsdObj, obArr);
                if(binderObj != null)
                {
                    // Get the soap Message
                    Field soapMessagetField = WMUtils.getSoapMessageField(wsImplObject);
                    soapMsg = soapMessagetField.get(wsImplObject);
                    // The SOAP message is read only when a binder exists; otherwise soapMsg stays
                    // null when passed on.
                    data.put("isBinderNotNull", true); 
                } else
                {
                    data.put("isBinderNotNull", false);
                }
                // processComponent runs only when both the WSD object and SOAP action are
                // non-null.
                processComponent(data, wsdObj, soapactionObj, soapMsg);
            }
            // The parent finish runs even when the WSD or SOAP action was missing, but not when an
            // earlier step threw.
            super.ITracer_finishTrace(index, data);
        }
        catch(Throwable t)
        {
            // Throwable is caught, so errors raised by the reflective calls are also reported
            // instead of propagating.
            WMUtils.handleError(getAgent(), kFaultTracerErrorKey, t);
            WMUtils.getLogger().debug((new StringBuilder("Error in Fault Tracer:")).append(t.getMessage()).toString());
        }
    }
}
