package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Counts SOAP faults. startTrace decides whether there is a fault and builds its message.
 * finishTrace only reports, using the "isBinderNotNull", "hasFault" and "faultMessage" entries.
 */
public class WebServicesFaultReportingTracer extends ASingleMetricTracerFactory {

    /**
     * Just pass along the call to the super()
     */
	public WebServicesFaultReportingTracer( IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification,
			Object frameworkSpecific) {
		super( agent, parameters, probeIdentification, frameworkSpecific );
	}

    /**
     * Use the 'hasFault' variable set by startTrace()
     * and the calculated 'faultMessage' to report on the number of faults.
     */
	public void ITracer_finishTrace(int index, InvocationData data) {
        try {
        	
        	//true if binder is not null
        	Object isBinderNotNull = data.get("isBinderNotNull");
        	// The key is absent when the WSD or soap action was missing or startTrace threw, and
        	// then nothing is counted.
        	if(isBinderNotNull != null)
        	{        	
        		if((Boolean)isBinderNotNull)
        		{
		        	boolean hasFault = false;
		        	// hasFault is absent if processComponent threw before storing it. That case
		        	// counts as no fault.
		        	if((data.get("hasFault") != null))
		        	{
		        		hasFault = ((Boolean)data.get("hasFault")).booleanValue();
		        	}
		        	
		    		if(hasFault) {
		    			//get the error message
		    	        String errorMessage = (String)data.get("faultMessage");
		    	        
		    	        //Note Error
		    	        boolean recordFault = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
		    	        if (recordFault)
		    	        {
		    	        	getAgent().IAgent_getComponentTracer().noteBoundaryError(); 
		    	        }

		    	        // The metric name comes from the tracer's parameterized name for this
		    	        // invocation.
		    	        String name = formatParameterizedName(data);
		    	        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
		    		}
        		}
	        }
        } catch (ESEException e2) {
	        // ESEException is caught before the general Throwable handler so it is reported as a
	        // type conflict.
	        Assertion.wilyFail(
		        "Metric type conflict" +
				e2.getMessage());
        } catch(Throwable t) {
            // Catching Throwable keeps every tracer failure away from the instrumented method.
            WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", t);
            WMUtils.getLogger().debug("Error in Fault Tracer:"+t.getMessage());
        }
	}

    /**
     * Look up the binder for the soap action on the WSD and, if one is found,
     * store whether the SOAP message carries a fault and its message in the
     * InvocationData object for use in the finishTrace() method.
     */

	public void ITracer_startTrace(int index, InvocationData data) {
		try
		{
			// Arguments 3 (WSD), 6 (soap action) and 10 (SOAP message) are fixed positions in the
			// instrumented method's argument list.
			Object wsdObj = data.getInvocationParameterAsObject(3);
        	String soapactionObj = (String)data.getInvocationParameterAsObject(6);
        	
        	//check whether the WSD and soap action are present
        	if(wsdObj != null && soapactionObj != null)
        	{
	        	//find the binder based on the soap action uri
	        	Object binderObj = null;
	           	Class[] clArr = new Class[]{String.class};
	        	Object[] obArr = new Object[]{soapactionObj};
	        	Method binderMth = WMUtils.getFindBinderonWSD(wsdObj, clArr);
	        	binderObj = binderMth.invoke(wsdObj, obArr);
	        	if(binderObj != null)
	        	{
	        		// This flag is set before processComponent runs. If that method throws,
	        		// finishTrace sees a binder but finds no hasFault and counts nothing.
	        		data.put("isBinderNotNull", true);
	        		Object soapMsg = data.getInvocationParameterAsObject(10);
		        	processComponent(data, wsdObj, soapactionObj, soapMsg);
	        	}
	        	else {
	        		data.put("isBinderNotNull", false);
	        	}
        	}
		}
		catch(Throwable t)
        {
            WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", t);
            WMUtils.getLogger().debug("Error in Fault Tracer:"+t.getMessage());
        }
	}

	/**
	 * @param data
	 * @param wsdObj
	 * @param soapactionObj
	 * @param soapMsg
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException 
	 * @throws ClassNotFoundException 
	 */
	protected void processComponent(InvocationData data, Object wsdObj,
			Object soapactionObj, Object soapMsg) 
	throws 
	NoSuchMethodException, 
	IllegalAccessException, 
	InvocationTargetException, 
	ClassNotFoundException {
		
		/**
    	 * Figure out whether a SOAP Fault occurred.
    	 */
    	/**
    	 * Get the body of the SOAP Message.
    	 */
    	Object soapBody = WMUtils.invokeMethodOnObject(soapMsg, "getSOAPBody");
    	// A null hasFault result would throw on unboxing.
    	boolean hasFault = (Boolean)WMUtils.invokeMethodOnObject(soapBody, "hasFault");
    	
		/**
		 * Put this into 'data'.
		 */
	 	data.put("hasFault",hasFault);
	 	
		/**
		 * Resource Safe Name for the operation
		 * 
		 */
	 	String component = formatParameterizedResource(data);
	 		 	
    	if(hasFault)
    	{
    		String errorMessage = null;
			String faulttext = null;
    		
			//get the SOAP Fault
			Object faultObj = WMUtils.invokeMethodOnObject(soapBody , "getFault");
			faulttext = (String)WMUtils.invokeMethodOnObject(faultObj , "getFaultString");
			// The fault string is preferred. The detail text is used only when the fault string is
			// null.
			if(faulttext == null)
			{
				//get the soap fault detail
				Object detailObj = WMUtils.invokeMethodOnObject(faultObj , "getDetail");
				if(detailObj != null)
				{
					faulttext = (String)WMUtils.invokeMethodOnObject(detailObj , "getText");
					if(faulttext != null)
					{
						faulttext = faulttext.trim();
					}
					WMUtils.getLogger().debug("WSFaultTracer::Got fault detail as:"+faulttext);
				}
            }
				
			//generate the error message
			if(faulttext != null)
			{
				if(!faulttext.equals(""))
        		{
					errorMessage = "SOAP Fault:"+faulttext;
        		}
				else
				{
					errorMessage = "SOAP Fault:" + component + ":" + "SOAP Fault occured";
				}
			}
			else
			{
				errorMessage = "SOAP Fault:" + component + ":" + "SOAP Fault occured";
			}

    		//Add error message to InvocationData
	        data.put("faultMessage",errorMessage);
    	}
	}

	protected IDataAccumulator createDataAccumulator(String componentName) 
    {
        return null;
    }
}
