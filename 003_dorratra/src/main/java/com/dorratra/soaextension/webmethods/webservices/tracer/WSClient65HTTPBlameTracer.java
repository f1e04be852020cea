/*
 * Client-side blame tracer for SOAP-over-HTTP calls. For a matching target, start names the
 * component and attaches namespace and operation as extra tracer parameters. It also registers
 * this tracer as the invocation data's parameter callback if none is set yet, and then starts the
 * parent trace. The callback later supplies the same two values as a map. Finish runs the parent
 * finish only when the stored flag is true.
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

/**
 * Traces only invocations whose target's string form is "pub.client:soapHTTP", ignoring case. The
 * result is stored under "com.dorratra.soa.webmethods.wsclient" for this tracer's finish and for
 * WSClient65HTTPFaultTracer.
 */
public class WSClient65HTTPBlameTracer extends BlamePointTracer  implements IInvocationDataParameterCallback
{



	public WSClient65HTTPBlameTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {

    	try
    	{
    			// Compares the string form of the invocation object. If that object is null, the
    			// catch reports the exception and the flag stays unset.
    			if(data.getInvocationObject().toString().equalsIgnoreCase("pub.client:soapHTTP"))
    			{
    				// Set before naming the component. An exception in any later step therefore
    				// leaves the flag true, and finish will still call the parent finish.
    				data.put("com.dorratra.soa.webmethods.wsclient", true);

    		    	String component = this.getComponentName(data);
    	        	data.setComponentNameAt(component, tracerIndex);

    	        	String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
    		    	String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

    		    	if(nameSpace != null && nameSpace.length() > 0)
    		    	  {
    		    	    getComponentTracer().addExtraParameter("namespace", nameSpace);
    		    	  }
    		    	if(operationName != null && operationName.length() > 0)
    		    	  {
    		    	    getComponentTracer().addExtraParameter("operationname", operationName);
    		    	  }
    		    	// Only one callback is allowed per invocation data. If another is already
    		    	// registered, it is kept and this tracer's addParameters is not called.
    		    	if (!data.isParameterCallbackInitialized()) {
    		    	    data.setParameterCallback(this);
    		    	}

    		        super.ITracer_startTrace(tracerIndex, data);

    			}
    			else
    			{
    				/* Put the information that this is not a webservice client for remaining tracers */
    				data.put("com.dorratra.soa.webmethods.wsclient", false);
    			}

    	}
        catch(Exception e)
        {
        	WMUtils.handleError( getAgent(), "ERROR_IN_WM_TRACER", e);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	try
    	{
    		// Unboxing a missing flag throws NullPointerException. The catch reports it, and the
    		// parent finish is skipped.
    		boolean isclient = (Boolean)data.get("com.dorratra.soa.webmethods.wsclient");
    		if(isclient)
    		{
    			super.ITracer_finishTrace(tracerIndex, data);
    		}
    	}
    	catch(Exception e)
    	{
    		WMUtils.handleError( getAgent(), "ERROR_IN_WM_TRACER", e);
    	}
     }

    /**
     * Reads the two values when the callback runs, not when the trace starts. Values stored after
     * start therefore still appear; null or empty ones are left out of the map.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) 
    {
	    	String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
	    	String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

	    	if(nameSpace != null && nameSpace.length() > 0)
	    	  {
	    		parameters.put("namespace", nameSpace);
	    	  }
	    	if(operationName != null && operationName.length() > 0)
	    	  {
	    		parameters.put("operationname", operationName);
	    	  }

    }

}
