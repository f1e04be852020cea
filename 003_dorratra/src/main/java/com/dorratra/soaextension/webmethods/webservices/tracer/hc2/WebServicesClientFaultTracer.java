/*
 * Traces a web service client call and turns a thrown exception or a SOAP fault in the response
 * into error and fault reports. ITracer_startTrace builds a component name from the call's first
 * parameter and stores it in the InvocationData under "ComponentName". ITracer_finishTrace reads
 * that name, reports any thrown exception, then inspects the response for a fault and records
 * "hasFault" and "faultMessage". doOnEndTrace reads those keys back to send the fault again and
 * count it in a per-interval repository. The InvocationData map is the only state passed between
 * these calls, and "errorReported" stops doOnEndTrace from repeating an error report that
 * finishTrace already made.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class WebServicesClientFaultTracer extends ASingleInstanceTracerFactory
	{
	  public WebServicesClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	  {
	    super(agent, parameters, probe, sampleTracedObject);
	  }
	  
	/**
	 * Holds the repository most recently used for fault counting in doOnEndTrace; it is shared by
	 * every invocation traced through this instance, so it is replaced atomically rather than
	 * under a lock.
	 */
	private final AtomicReference<IRepository> fFaultRep = new AtomicReference<IRepository>();
	  
	  @SuppressWarnings("deprecation")
	public void ITracer_finishTrace(int tracerPosition, InvocationData data)
	  {
	    // WSClientFaultTracer::Beginning of finishTrace()
		WMUtils.getLogger().debug("WSClientFaultTracer::finishTrace()");	
	    try
	    {
	      	// Stored by ITracer_startTrace; it is used only to build fallback fault messages.
	      	String component = (String)data.get("ComponentName");
	      	if(data.hasInvocationThrownException())
			{	
		  		// Inner try so that a failure while reporting the error does not skip the SOAP
		  		// fault check below.
		  		try
				{
		  			String errorMessage = constructErrorMessage(data);
		  			
		  			ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
					ErrorFeature.decorateTransactionsWithError(data, errorMessage);
					ErrorFeature.incrementErrorMetric(data);	
					// Marks the error as sent so that doOnEndTrace does not send the same error a
					// second time.
					data.put("errorReported", Boolean.TRUE);
				}
		  		catch (Exception ex)
				{
		  			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
		  			WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());
				}		
			}
	      	
	      	// The response is fetched from the first invocation parameter through the values
	      	// emulator under the key "soapResponseData".
	      	Object idataObj = data.getInvocationParameterAsObject(0); 
    		Object[] objArr = {idataObj, "soapResponseData"};
    		Object responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);
    		if(responseMsg != null)
    		{
	    		Object soapBody = null; 
	    		// The body is chosen by the response's simple class name: a "SOAPEnvelopeImpl"
	    		// exposes it through getBody, and any other type through getSOAPBody.
	    		if((responseMsg.getClass().getSimpleName().toString().trim()).equals("SOAPEnvelopeImpl")) 
	    		{
	    			soapBody = WMUtils.invokeMethodOnObject(responseMsg, "getBody");
	    		}
	    		else
	    		{
	    			soapBody = WMUtils.invokeMethodOnObject(responseMsg, "getSOAPBody");
	    		}	    		
	    		boolean hasFault = (Boolean)WMUtils.invokeMethodOnObject(soapBody, "hasFault");
	    		// Stored so that doOnEndTrace can decide whether to count a fault; it stays unset
	    		// if any step above throws.
	    		data.put("hasFault", hasFault);
	    		if(hasFault)
	    		{
	    			String faultMessage = null;	
	    			String faulttext = null;
	    			Object faultObj = WMUtils.invokeMethodOnObject(soapBody, "getFault");	    			
	    			faulttext = (String) WMUtils.invokeMethodOnObject(faultObj, "getFaultString");
	    			// Falls back to the text of the fault detail when there is no fault string; it
	    			// stays null if there is no detail either.
	    			if(faulttext == null)
	    			{
	    				Object detailObj = WMUtils.invokeMethodOnObject(faultObj, "getDetail");
	    				if(detailObj != null)
	    				{
	    					faulttext = (String)WMUtils.invokeMethodOnObject(detailObj, "getText");   					
	    				}	    				
	    			}
		    		// For example, a fault text of "  Timeout " gives "SOAP Fault:Timeout", while
		    		// blank or missing text with component "Svc|op" gives "SOAP Fault:Svc|op:SOAP
		    		// Fault occured".
		    		if(faulttext != null)
					{
						faulttext = faulttext.trim();
						if(!(faulttext.equals("")))
							faultMessage = "SOAP Fault:"+faulttext;
						else
							faultMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					}
					else
					{
						faultMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					}
		    		
					data.put("faultMessage", faultMessage);
					
					try
					{
			    		// WSClientFaultTracer::Calling WebServices client Fault - FaultFeature support
						FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
						// Inside its own try, so a reporting failure is logged and the method
						// still ends normally.
						FaultFeature.decorateTransactionsWithFault(data, faultMessage);
		    			FaultFeature.incrementFaultMetric(data);
					}
					catch (Exception ex)
					{
						WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
		      			WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());
					}
					
	    		}	    		
    		}
    		else
    		{
    			// With no "soapResponseData", the method walks "response", then "fault", then
    			// "reasons", and uses the "*body" of the first reason as an error message; each
    			// missing link is only logged.
    			String errorMessage = null;
    			Object[] resArr = {idataObj, "response"};
    			Object response = WMUtils.invokeGetOnValuesEmulator(resArr);
    			if(response != null)
        		{
	    			Object[] faultArr = {response, "fault"};
	    			Object fault = WMUtils.invokeGetOnValuesEmulator(faultArr);
	    			if(fault != null)
	    			{
	    				Object[] reasonsArr = {fault, "reasons"};	    				
	    				Object reasons = WMUtils.invokeGetOnValuesEmulator(reasonsArr);
	    				if(reasons != null) 
	    				{
	    					Object[] reasonsArrObj = (Object[]) reasons;
	    					Object[] bodyArr = {reasonsArrObj[0], "*body"};
	    					Object body = WMUtils.invokeGetOnValuesEmulator(bodyArr);
			    			if(body != null)
			    			{
				    			errorMessage = body.toString();
								ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
								ErrorFeature.decorateTransactionsWithError(data, errorMessage);
								ErrorFeature.incrementErrorMetric(data);
			    			}
			    			else
			    			{
			    				// WSClientFaultTracer::Got body as null
			    				WMUtils.getLogger().debug("WSClientFaultTracer::Got body as null");
			    			}	    					
	    				}
	    				else
	    				{
	    					// WSClientFaultTracer::Got reasons as null
	    					WMUtils.getLogger().debug("WSClientFaultTracer::Got reasons as null");
	    				}	    				
	    			}
	    			else
	    			{
	    				// WSClientFaultTracer::Got fault as null
	    				WMUtils.getLogger().debug("WSClientFaultTracer::Got fault as null");
	    			}	    			
        		}
    			else
    			{
    				// WSClientFaultTracer::Got response as null
    				WMUtils.getLogger().debug("WSClientFaultTracer::Got response as null");
    			}
    		}
	    }
	    catch(Exception ex)
	    {
	    	// Any failure in the reflective lookups above ends the method here, after being passed
	    	// to handleError.
	    	WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
	    }
	    
	    // WSClientFaultTracer::Ending of finishTrace()
		
	  }
	  
	  	public void ITracer_startTrace(int tracerPosition, InvocationData data)
	  	{
			// WSClientFaultTracer::Beginning of startTrace()
	  		WMUtils.getLogger().debug("WSClientFaultTracer::startTrace()");
		    try
		    {
		    	// getComponentName also stores this value under "ComponentName", so this put
		    	// writes the same string again.
		    	String component = getComponentName(data);
		    	data.put("ComponentName", component);
		    }
		    catch(Exception ex)
		    {
		    	WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
		    	WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());
		    }	
		    // WSClientFaultTracer::Ending of startTrace()
	  	}
	  	
	  	/**
	  	 * Precondition: call this only when the invocation threw, because the thrown exception is
	  	 * dereferenced. The trimmed exception message is used; a null or blank message gives
	  	 * "<component>::Error Occured", for example "Svc|op::Error Occured".
	  	 */
	  	protected String constructErrorMessage(InvocationData data) 
	  	{
	  		String errorMessage = null;
	  		Throwable error = data.getInvocationThrownException();
	  				
			errorMessage = error.getMessage();
			String component = (String)data.get("ComponentName");
			
			if(errorMessage != null)
			{
				errorMessage=errorMessage.trim();
	        	if (errorMessage.equals(""))
	        		// <ComponentName>::Error Occured
	        		errorMessage =  component+"::"+"Error Occured";
	        }	        	
	        else
	        	errorMessage =  component+"::"+"Error Occured";
			
			return errorMessage;
		}
	  	
		public void doOnEndTrace(int tracerPosition, IStackElement elementData, ITransactionElement element)
		{
			// WSClientFaultTracer::Beginning of doOnEndTrace()
			InvocationData data = (InvocationData)elementData;
			// The start and finish wall-clock times are passed to the repository update below.
			long startTime = data.getWallClockStartTime();
			long endTime = data.getWallClockFinishTime();
			// Reports the exception only if finishTrace did not already report it, for example
			// when finishTrace failed before it set "errorReported".
			if(data.hasInvocationThrownException() && data.get("errorReported") == null)
			{	
		  		try
				{
		  			String errorMessage = constructErrorMessage(data);
					ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
					ErrorFeature.decorateTransactionsWithError(data, errorMessage);
					ErrorFeature.incrementErrorMetric(data);	
				}
		  		catch (Exception ex)
				{
		  			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
		  			WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());
				}		
			}			
			boolean hasFault = false;
			// An absent "hasFault" is treated as no fault.
			if(data.get("hasFault") != null)
				hasFault = ((Boolean)data.get("hasFault")).booleanValue();
			if(hasFault)
			{
				try
				{
					String faultMessage = (String)data.get("faultMessage");
					if(faultMessage!=null)
					{
						FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
						FaultFeature.decorateTransactionsWithFault(data, faultMessage);
					}					
					
					// The metric is named from this tracer position's component, for example
					// "Svc|op:SOAP Faults Per Interval", with type code 8194 passed as given.
					AgentMetric fFaultMetric = getDataAccumulatorFactory().safeGetMetricOfType(data.getComponentNameAt(tracerPosition)+":"+"SOAP Faults Per Interval", 8194 ,"Invalid Names:Invalid name given for a long interval counter metric");
					IRepository newFault = BlamePointTracer.getCountQueuedRepository(true);	
					// A new repository is created on each call, but it is kept only if none is
					// registered for this metric yet; otherwise the registered one is used, so
					// counts for one metric name accumulate in a single repository.
					IRepository prevFault = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(fFaultMetric,newFault);
					if (prevFault != null) 
					{
						fFaultRep.set(prevFault);
					}
					else
					{
						fFaultRep.set(newFault);
					}
					(prevFault != null ? prevFault : newFault).update(BlamePointTracer.getIncreaser(), 0L, startTime,endTime);
				}
				catch (Exception ex)
				{
					WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
	      			WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());
				}				
			}
			// WSClientFaultTracer::Ending of doOnEndTrace()
		}
		
	  /**
	   * Reads "wsdOperationName" and "wsdName" from the first parameter, resolves the descriptor
	   * name to its namespace and service descriptor, and takes the descriptor's target namespace
	   * as the service name. A failure at any step is logged, and the method continues with
	   * whatever was read before it.
	   */
	  protected String getComponentName(InvocationData data)
	  {
	    // WSClientFaultTracer::Beginning of getComponentName()
		String wsname = "";
	  	String operation = "";
	    try
	    {
	      	Object idataObj = data.getInvocationParameterAsObject(0);
	      	Object[] objArr = {idataObj, "wsdOperationName"};
	      	operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
	      	
	      	// Reuses the same argument array and swaps only the key to look up.
	      	objArr[1] = "wsdName";
	      	String wsdName = WMUtils.invokeGetStringOnValuesEmulator(objArr);
	    	
	    	Object[] objArrCreate = {wsdName};
	    	Object nsObj = WMUtils.invokeCreateOnName(objArrCreate);
	    	
			Object[] nsObjArr = {nsObj}; 
	    	Object wsdObj = WMUtils.invokeGetWSDescOnNamespace(nsObjArr);
	      
	      	if (wsdObj != null)
			{
				Method getTargetNS = WMUtils.getTargetNSonWSD(wsdObj);
				wsname = (String)getTargetNS.invoke(wsdObj);
			}			
			// WSClientFaultTracer Client::WebService Namespace
	      	WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Namespace:"+wsname);	
			
			// WSClientFaultTracer Client::WebService Operation
			WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Operation:"+operation);
	    }
	    catch (Exception ex)
	    {
	    	WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
	      	WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());
	    }

	    // Formatting and defaults run after the catch, so a failed lookup still yields
	    // "UnknownService" or "UnknownOperation".
	    wsname = WMUtils.formatToBeResourceSafe(wsname);
	    if ((wsname == null) || (wsname.equals("")))
	    {
	      wsname = "UnknownService";
	    }

	    operation = WMUtils.formatToBeResourceSafe(operation);
	    if ((operation == null) || (operation.equals("")))
	    {
	      operation = "UnknownOperation";
	    }

	    data.put("ServiceName", wsname);

	    data.put("Operation", operation);

	    // WSClientFaultTracer::Got ServiceName as:<ServiceName> & Operation as:<operationname>
	    WMUtils.getLogger().debug("WSClientFaultTracer::Got ServiceName as:"+wsname+" & Operation as:"+operation);
	    
	    // The "name" parameter is a template whose placeholders are filled in here; for example
	    // "WebServices|{namespace}|{operationname}" with service "Svc" and operation "getQuote"
	    // becomes "WebServices|Svc|getQuote".
	    String component = getParameter("name");
	    if(component.indexOf("{namespace}", 0) >= 0)
	    	component = StringUtils.replace(component, "{namespace}", wsname);
	    if(component.indexOf("{operationname}", 0) >= 0)
	    	component = StringUtils.replace(component, "{operationname}", operation);
	    
	    data.put("ComponentName", component);

	    // WSClientFaultTracer::End of GetComponentName()
	    return component;
	  	
	  }
	  
	  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	  {
	    // Reports no reentrancy level for this tracer.
	    return ReentrancyLevel.kNone;
	  }

	  public boolean ITracerFactory_isShutoff()
	  {
	    // Always reports the tracer as active.
	    return false;
	  }
}
