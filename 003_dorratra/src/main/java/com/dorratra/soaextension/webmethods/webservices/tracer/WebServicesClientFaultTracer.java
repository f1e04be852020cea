package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Counts errors and SOAP faults for a web service client call. startTrace stores the service
 * namespace and operation in InvocationData, and finishTrace reads them back to build the metric
 * names.
 */
public class WebServicesClientFaultTracer extends ASingleMetricTracerFactory
{
	/**
	 * Key passed to WMUtils.handleError for every exception caught in either trace method.
	 */
	protected static final String kLoggerErrorKey = "ERROR_IN_FAULT_TRACER";
	
	/**
	 * Invoked at tracer system initialization time - this constructor is invoked once as part of the initization of the tracer in the system. 
	 * This constructor is not invoked for actual trace data. It is intended for one-time intializations of the tracer, ie, allocating resources 
	 * that can be reused for subsequent traces.
	 * 
	 * @param  agent         the agent
	 * @param  parameters    from <tt>tracerparams</tt> attribute in PBD
	 * @param  probe         the PBD probe definition
	 * @param  sampleTracedObject        an representative object that is being traced
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#ASingleMetricTracerFactory(com.dorratra.introscope.agent.IAgent, com.dorratra.util.properties.AttributeListing, com.dorratra.introscope.agent.trace.ProbeIdentification, java.lang.Object)
	 */
	public WebServicesClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(String)
	 */
	protected IDataAccumulator createDataAccumulator(String componentName) {
		// Returns null because finishTrace writes its counters by name through
		// getDataAccumulatorFactory().
		return null;
	}
    
    /**
     * Called by instrumented code at exit from the instrumented method. Note that 
     * this method is invoked for every exit - both normal and abnormal (an exception was thrown). In the case of an exception thrown 
     * the <tt>data</tt> parameter contains the exception. 
     * 
     * @param  tracerIndex        index into list of tracers in the <tt>TraceData</tt> parameter
     * @param  data               instance specific parameter data for the trace - invocation parameters, return value, etc. 
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		WMUtils.getLogger().debug("WSClientFaultTracer::finishTrace()");
        // Any exception below is caught at the end of this method and logged, so it never reaches
        // the instrumented code.
        try
        {
        	/**
        	 * Use the Service Name and Operation already stored in data.
        	 */
        	
			String wsname = (String)data.get("ServiceName");
			// These values come from processWsName, which never stores null or empty values. If
			// startTrace failed before its put calls, both keys are absent here.
			String operation = (String)data.get("Operation");

			WMUtils.getLogger().debug(  "WSClientFaultTracer::Got ServiceName as:"+wsname+" & Operation as:"+operation);
			
        	/**
        	 * Get the component name.
        	 */
        	String component = getParameter("name");
        	// Placeholders in the "name" parameter are filled in. For example,
        	// "WS|{namespace}|{operationname}" with service "Svc" and operation "op" becomes
        	// "WS|Svc|op". A missing parameter makes indexOf throw, and then nothing is counted.
        	if(component.indexOf("{namespace}",0) >= 0)
        	{
        		component = StringUtils.replace(component, "{namespace}", wsname);
        	}
        	if(component.indexOf("{operationname}",0) >= 0)
        	{	
        		component = StringUtils.replace(component, "{operationname}", operation);
        	}
        	
    		/**
             * Get the Exception.
             */
    		if(data.hasInvocationThrownException())
    		{
    			// The exception is counted before the fault checks below. A call that throws and
    			// also carries a non-SOAP fault body increments "Errors Per Interval" twice.
    			try
    			{
    				//get the exception
    				Throwable error = data.getInvocationThrownException();
    				String errorMessage = error.getMessage();
    				// A null or blank message becomes "<component>::Error Occured", so the error
    				// snapshot always has text.
    				if(errorMessage!= null)
    				{
    					errorMessage = errorMessage.trim();
    					if(errorMessage.equals(""))
    					{
    						errorMessage = component + "::" + "Error Occured";
    					}
    				}
    				else
    				{
    					errorMessage = component + "::" + "Error Occured";
    				}
    				
    				//Is this Error Propagatable ?
    				boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
    	            // noteBoundaryError runs only when the snapshot feature accepts the error. The
    	            // counter below is incremented either way.
    	            if (recordError)
    	            {
    	            	getAgent().IAgent_getComponentTracer().noteBoundaryError();
    	            }

    	            /**
    	             * Write
    	             */
                    String name = component + ":" + "Errors Per Interval";
                    // Metric "<component>:Errors Per Interval" gets one incident for each exit
                    // that throws.
                    getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
    			}
    			catch(ESEException ex)
                {
                    // ESEException means this name already exists as another metric type. The
                    // fault checks below still run.
                    Assertion.wilyFail("Metric type conflict");
                }
    		}

    		/**
             * Get the Argument.
             */
           	Object idataObj = data.getInvocationParameterAsObject(0);
           	
            //Was the execution successful i.e. response set through 'soapResponseData' ?
           	Object[] objArr = new Object[]{idataObj, "soapResponseData"};
           	// A non-null "soapResponseData" on the first argument selects the SOAP branch.
           	// Otherwise the response/fault structure is walked instead.
           	Object responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);
           	if(responseMsg != null)
           	{
           		//This is SOAP Scenario
        		//get the SOAP Api
        		Object soapBody = WMUtils.invokeMethodOnObject(responseMsg, "getSOAPBody");
        		// If hasFault returned null, unboxing would throw, and the outer catch would log
        		// it.
        		boolean hasFault = (Boolean)WMUtils.invokeMethodOnObject(soapBody, "hasFault");
        		if(hasFault)
        		{
        			String errorMessage = null;
        			String faulttext = null;
        			
        			//get the SOAP Fault
        			Object faultObj = WMUtils.invokeMethodOnObject(soapBody , "getFault");
        			faulttext = (String)WMUtils.invokeMethodOnObject(faultObj , "getFaultString");
        			// The detail text is used only when the fault string is null, not when it is
        			// empty. A null getText leaves the text null.
        			if(faulttext == null)
        			{
        				//get the soap fault detail
        				Object detailObj = WMUtils.invokeMethodOnObject(faultObj , "getDetail");
        				if(detailObj != null)
        				{
        					String detailText = (String)WMUtils.invokeMethodOnObject(detailObj , "getText");
        					faulttext = (detailText == null) ? null : detailText.trim();
        				}
        			}
        				
        			//generate the error message
        			if(faulttext != null)
        			{
        				// Empty text falls back to a message built from the component name.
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
        			
    		        //Note Error
   	                boolean recordFault = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
   	                if (recordFault)
   	                {
       	            	getAgent().IAgent_getComponentTracer().noteBoundaryError();   	            	
   	                }

   	                try
   	                {
   	                    // SOAP faults go to a separate metric, "<component>:SOAP Faults Per
   	                    // Interval".
   	                    String name = component + ":" + "SOAP Faults Per Interval";
   	                    getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
   	                }
   	                catch(ESEException ex)
   	                {
   	                    Assertion.wilyFail("Metric type conflict");
   	                }
        		}
           	}
           	else
        		{
           		/**
           		 * Not a SOAP Scenario.
           		 */
           		String errorMessage = null;
           		//Was the execution successful i.e. 'response' property present is idata ?
           		Object[] resArr = new Object[]{idataObj, "response"};
           		// The path is response, then fault, then reasons[0], then "*body". A missing level
           		// is only logged at debug level and nothing is counted.
           		Object response = WMUtils.invokeGetOnValuesEmulator(resArr);
               	if(response != null)
               	{
               		Object[] faultArr = new Object[]{response, "fault"};
               		Object fault = WMUtils.invokeGetOnValuesEmulator(faultArr);
                   	if(fault != null)
                   	{
                   		//There has been a fault
                   		Object[] reasonsArr = new Object[]{fault, "reasons"};
                   		Object reasons = WMUtils.invokeGetOnValuesEmulator(reasonsArr);
                   		if(reasons != null)
                   		{
                   			//get the list
                   			Object[] reasonsArrObj = (Object[])reasons;
                   			// Only the first reason is reported. An empty array throws, and the
                   			// outer catch handles it.
                   			Object[] bodyArr = new Object[]{reasonsArrObj[0], "*body"};
                   			Object body = WMUtils.invokeGetOnValuesEmulator(bodyArr);
                   			if(body != null)
                   			{
                   				//This is the error message
                   				errorMessage = body.toString();
                   				boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
                	            if (recordError)
                	            {
                	            	getAgent().IAgent_getComponentTracer().noteBoundaryError();
                	            }

                	            /**
                	             * Write
                	             */
                                String name = component + ":" + "Errors Per Interval";
                                // An ESEException here reaches the outer catch and handleError,
                                // not Assertion.wilyFail.
                                getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                   			}
                   			else
                   			{
                   				WMUtils.getLogger().debug("WSClientFaultTracer::Got body as null");
                   			}
                   		}
                   		else
                   		{
                   			WMUtils.getLogger().debug("WSClientFaultTracer::Got reasons as null");
                   		}
                   	}
                   	else
                   	{
                   		WMUtils.getLogger().debug("WSClientFaultTracer::Got fault as null");
                   	}
            	}
               	else
               	{
               		WMUtils.getLogger().debug("WSClientFaultTracer::Got response as null");
               	}//end of execution successful vs unsuccessful block
            }
        }
        catch(Exception ex)
        {
            WMUtils.handleError(getAgent(), kLoggerErrorKey, ex);
        }
	}

	/**
     * Called by instrumented code at entry to the instrumented method. 
     * For example, the various tracer would start their timer or their external resource calls when this
     * method was invoked.
     * 
     * @param  tracerIndex        index into the list of tracers in the <tt>TraceData</tt> parameter
     * @param  data               instance specific parameter data for the trace - invocation parameters, return value, etc. 
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		WMUtils.getLogger().debug("WSClientFaultTracer::startTrace()");
        try
        {
        	// wsname stays empty unless processWsName finds a WSD. The empty value later becomes
        	// "UnknownService".
        	String wsname = "";
        	String operation = "";
        	
        	Object idataObj = data.getInvocationParameterAsObject(0);
        	
        	//get the operation name 'wsdOperationName'
        	Object[] objArr = new Object[]{idataObj, "wsdOperationName"};
        	operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
            
            /**
        	 * get the WSD through which the endpoint is determined
        	 */
        	objArr[1] = "wsdName";
        	// The same array is reused with only the key changed, so the first argument is read
        	// again.
        	String wsdName = WMUtils.invokeGetStringOnValuesEmulator(objArr);
        	
            // wsname and operation are passed by value. The results come back only through the
            // entries processWsName puts into data.
            processWsName(data, wsname, operation, wsdName);
        }
        catch(Exception ex)
        {
            // After a failure here, ServiceName and Operation are never stored for this call.
            WMUtils.handleError(getAgent(), kLoggerErrorKey, ex);
            WMUtils.getLogger().debug("Error in Fault Tracer:"+ex.getMessage());
        }
	}

	/**
	 * @param data
	 * @param wsname
	 * @param operation
	 * @param wsdName
	 */
	protected void processWsName(InvocationData data, String wsname, String operation, String wsdName)
			throws 
			NoSuchMethodException, 
			IllegalAccessException,
			InvocationTargetException, 
			ClassNotFoundException 
	{
//		Create the object
    	Object[] objArrCreate = new Object[]{wsdName};
    	// Builds a name object from wsdName and looks up its WSD. If the lookup returns null,
    	// wsname keeps the value passed in.
    	Object nsObj = WMUtils.invokeCreateOnName(objArrCreate);
    	
    	// call get WSD method
    	Object[] nsObjArr = new Object[]{nsObj};
    	Object wsdObj = WMUtils.invokeGetWSDescOnNamespace(nsObjArr);
    	
    	if(wsdObj != null)
    	{
    		Method getTargetNS = WMUtils.getTargetNSonWSD(wsdObj);
    		// The WSD's target namespace serves as the service name.
    		wsname = (String)getTargetNS.invoke(wsdObj);
    	}

   	/**
   	 * Encode the WebService Namespace for resource safety.
   	 */
   	WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Namespace:" +wsname);
   	
   	WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Operation:" +operation);
   	
   	//Encode service and operation names
   	wsname = WMUtils.formatToBeResourceSafe(wsname);
   	// A null or empty result after formatting becomes a placeholder, so the component name never
   	// gets an empty segment.
   	if(wsname == null || wsname.equals(""))
   	{
   		wsname = "UnknownService";
   	}
   	
   	operation = WMUtils.formatToBeResourceSafe(operation);
   	if(operation == null || operation.equals(""))
   	{
   		operation = "UnknownOperation";
   	}

   	/**
   	 * Save everything in InvocationData in case you need it.
   	 */
   	data.put("ServiceName",wsname);
   	// These keys must match the ones finishTrace reads.
   	data.put("Operation",operation);
	}
}
