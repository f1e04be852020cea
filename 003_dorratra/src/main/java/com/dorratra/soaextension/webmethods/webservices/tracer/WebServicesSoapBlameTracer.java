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

/**
 * Blame point tracer for SOAP web service requests; it only traces when the
 * SOAP request body has elements.
 */
public class WebServicesSoapBlameTracer extends BlamePointTracer 
	implements IInvocationDataParameterCallback
{
    /**
     * Simply pass along the call to super
     */
	public WebServicesSoapBlameTracer(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probeId,
		Object frameworkSpecific) {
		super(agent, parameters, probeId, frameworkSpecific);
	}
    
    /**
     * Validate the endpoint, set the namespace and operation name parameters
     * and start the blame point tracer if the endpoint is valid.
     */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

	    // A null data argument skips tracing entirely. Failures are logged under
	    // "ERROR_IN_WM_TRACER" and not rethrown.
	    if (data != null) try {
            /*******************************************************************
             * Stop correlation if endpoint is not valid.
             ******************************************************************/
            
			Object idataObj = data.getInvocationParameterAsObject(0);
			Object[] objArr = new Object[]{idataObj, "soapRequestData"};
			Object soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);
			Object bodyObj = WMUtils.invokeMethodOnObject(soapReq, "getSOAPBody");
			Iterator bodyElems = null;
			
			//If it is not null get an iterator over the body elements
			if(bodyObj != null)
			{
				bodyElems = (Iterator)WMUtils.invokeMethodOnObject(bodyObj, "examineAllBodyElements");
			}
			
			// The endpoint is valid only when the request body has at least one element. hasNext
			// does not consume it.
			if(bodyElems != null && bodyElems.hasNext())
			{
				WMUtils.getLogger().debug("WebServicesSoapBlameTracer::endpoint valid");
				// finishTrace reads this flag to decide whether to finish, so it must be set
				// before the tracer starts.
				data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", true);
			}
			else
			{
				data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", false);
			}

        	/**
        	 * Get the namespace and operation name from the invocation data and set them as extra parameters
        	 */
        	String nameSpace;
            nameSpace =
                (String) data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");            
            
            String operationName;
            operationName =
                (String) data.get(
                    "com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
            
            if (nameSpace != null && nameSpace.length() > 0)
            {
                // Extra parameters are added even when the endpoint is invalid and the blame point
                // is not started.
                getComponentTracer().addExtraParameter(
                    "namespace",
                    nameSpace);
            }
            
            if (operationName != null && operationName.length() > 0)
            {
                getComponentTracer().addExtraParameter(
                    "operationname",
                    operationName);
            }
	        
            /*******************************************************************
             * Make sure the data has a parameter callback implementor and start
             * the blame point tracer.
             ******************************************************************/
        	
            if (!data.isParameterCallbackInitialized())
            {
                // An existing callback is kept. This tracer only fills the slot when none is set
                // yet.
                data.setParameterCallback(this);
            }

        	//Get the endpoint validation INVOCATION data
			boolean isvalid = false;
			Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
			if(endpt != null)
			{
				isvalid = (Boolean)endpt;
			}
			
			// Starting only when the flag is true keeps start and finish paired, because
			// finishTrace checks the same flag.
			if(isvalid)
			{
				super.ITracer_startTrace(tracerIndex, data);
			}
	    } catch(Exception e) {
    		WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
    		WMUtils.getLogger().debug("Error in WSSoapNameFormatter::"+e.getMessage());
	    }
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	 	if (data != null) try {
			/*******************************************************************
			 * Finish the component tracer.
			 * Stop correlation if endpoint is not valid.
			 ******************************************************************/
	 		boolean isvalid = false;
			// If startTrace threw before storing the flag, unboxing null throws here, the catch
			// logs it, and the super finish is skipped.
			isvalid = (Boolean)data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
			if(isvalid)
			{
				super.ITracer_finishTrace(tracerIndex, data);
			}
	    } catch(Exception e) {
    		WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
    		WMUtils.getLogger().debug("Error in WSSoapNameFormatter::"+e.getMessage());
	    }

	}

    /**
     * Reads the same keys as startTrace and skips null or empty values, so the parameters match
     * those added there.
     */
    public void IInvocationDataParameterCallback_addParameters(
        InvocationData data,
        Map extraParams) {
        
        /***********************************************************************
         * Get the namespace and operation name from the invocation data and
         * set them as parameters.
         **********************************************************************/
        
        String nameSpace;
        nameSpace =
            (String) data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");            
        
        String operationName;
        operationName =
            (String) data.get(
                "com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        
        if (nameSpace != null && nameSpace.length() > 0)
        {
        	extraParams.put(
                "namespace",
                nameSpace);
        }
        
        if (operationName != null && operationName.length() > 0)
        {
        	extraParams.put(
                "operationname",
                operationName);
        }

    }

}
