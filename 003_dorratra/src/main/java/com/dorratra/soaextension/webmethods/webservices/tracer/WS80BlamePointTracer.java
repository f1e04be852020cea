/*
 * Server-side web service tracer that reads the service descriptor and the SOAP action from
 * reflected fields of the traced object, not from call parameters. When the SOAP action field is
 * null, it falls back to the protocol state. It records the action under KConstants.kSoapAction,
 * then hands the descriptor and action to the inherited process step, which decides whether the
 * parent trace starts. Finish only logs and defers to the inherited finish, which checks the
 * binder flag.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

public class WS80BlamePointTracer extends WSBlamePointTracer
 {

	public WS80BlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
    	WMUtils.getLogger().debug("WS80BlamePointTracer::startTrace()");
        try
        {
        	Object wsdObj = null;
        	Object soapactionObj = null;

        	Object wsImplObject = data.getInvocationObject();

        	Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
        	wsdObj = wsdObjectField.get(wsImplObject);

        	Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
        	// The String cast makes a non-string field value fail here, and that failure is
        	// reported by the catch below.
        	soapactionObj = (String)soapActionField.get(wsImplObject);

        	if( soapactionObj == null)
        	{
        		soapactionObj = WMUtils.getSoapActionFromProtocolState(wsImplObject);
        	}
        	// The action is stored even when null, and before the descriptor check, so it is
        	// recorded even when process is skipped.
        	data.put( KConstants.kSoapAction, soapactionObj);
            if (data != null && wsdObj != null) 
            {
                // When the descriptor is null, process is skipped and "BinderNotNull" is never
                // set, so the inherited finish skips the parent finish.
                process(tracerIndex, data, wsdObj, soapactionObj);
            }

        }
        catch(Exception e)
        {
        	WMUtils.handleError( getAgent(),"ERROR_IN_WM_TRACER", e);
        }

    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
    {
    	WMUtils.getLogger().debug("WS80BlamePointTracer::finishTrace()");
    	super.ITracer_finishTrace(tracerIndex, data);
    }

}
