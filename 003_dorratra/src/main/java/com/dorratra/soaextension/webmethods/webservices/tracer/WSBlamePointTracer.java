/*
 * Starts a blame point trace for a web service call only when the service descriptor can find a
 * binder for the call's SOAP action. Start takes the descriptor from invocation parameter 6 and
 * the action from parameter 2. process then calls findBinder by reflection; on success it names
 * the component, attaches namespace and operation as extra parameters, sets "BinderNotNull" to
 * true and starts the parent trace. Finish reads that flag so the parent finish pairs with a
 * parent start. Subclasses can find descriptor and action another way and reuse process.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class WSBlamePointTracer extends BlamePointTracer
 {

	/**
	 * Error key that this class passes to WMUtils.handleError for every failure it reports.
	 */
	protected static final String kLoggerErrorKey = "ERROR_IN_WM_TRACER";

	public WSBlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
    	WMUtils.getLogger().debug("WSBlamePointTracer::startTrace()");

        try
        {
        	Object wsdObj = null;
        	Object soapactionObj = null;

        	wsdObj = data.getInvocationParameterAsObject(6);
        	// A non-string value at parameter 2 fails the cast and is reported by the catch below.
        	soapactionObj = (String)data.getInvocationParameterAsObject(2);

            if (data != null && wsdObj != null) 
            {
                process(tracerIndex, data, wsdObj, soapactionObj);
            }

        }
        catch(Exception e)
        {
        	WMUtils.handleError( getAgent(), kLoggerErrorKey, e);
        }

    }

    /**
     * Called only with a non-null descriptor. A failing findBinder call is reported and treated
     * like a null binder, so that step does not throw out of this method.
     */
    protected void process(int tracerIndex, InvocationData data, Object wsdObj, Object soapaction) throws NoSuchMethodException, IllegalAccessException,InvocationTargetException, ClassNotFoundException
    {
    	Object binderObj = null;

    	try
    	{
    	    Class paramTypes [] = {String.class};
    		Object args[] = { soapaction };
    	    binderObj = WMUtils.invokeMethodOnObject(wsdObj, "findBinder",paramTypes, args);
    	}
	    catch(Exception e)
	    {
	    	WMUtils.handleError( this.getAgent(), kLoggerErrorKey, e);
	    }

	    if( binderObj != null)
        {
	    	String component = this.getComponentName(data);
        	data.setComponentNameAt(component, tracerIndex);

	    	// These are the keys WSSoapNameFormatter fills. If they are absent or empty for this
	    	// call, the extra parameters are simply not added.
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
	    	// The flag is set before the parent start. If that start then throws, the flag is
	    	// already true, so finish still calls the parent finish.
	    	data.put("BinderNotNull",true);

	    	super.ITracer_startTrace(tracerIndex, data);
        }
	    else
	    {
	    	// An explicit false lets finish tell a failed binder lookup apart from success.
	    	data.put("BinderNotNull",false);

	    }

    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	WMUtils.getLogger().debug("WSBlamePointTracer::finishTrace()");
    	try
    	{
    		// A missing flag counts as false, so the parent finish is skipped.
    		boolean binderNotNull = Boolean.TRUE.equals(data.get("BinderNotNull"));
    		if(binderNotNull)
    		{
    			super.ITracer_finishTrace(tracerIndex, data);
    		}
    	}
    	catch(Exception e)
    	{
    		WMUtils.handleError( getAgent(), kLoggerErrorKey, e);
    		WMUtils.getLogger().debug(e.getMessage());
    	}
    }

}
