/*
 * Classifies an exception thrown by a traced call as a SOAP fault or as an error, but only when
 * the invocation data marks the endpoint as valid. finishTrace stores the formatted component name
 * under "ComponentName" for constructErrorMessage to use as fallback text. It then checks whether
 * the exception's class name contains "SOAPException". A match sets hasFault and reports through
 * the fault feature; anything else sets hasError and reports through the error feature. startTrace
 * does nothing.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WSSoapErrorReportingTracer extends ASingleInstanceTracerFactory {
	  public WSSoapErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		    super(agent, parameters, probe, sampleTracedObject);
		 
		  }

	  public void ITracer_startTrace(int entryIndex, InvocationData data) 
	  {
	
	  }

	  public void ITracer_finishTrace(int finishIndex, InvocationData data) {
		  try {
			  String component=formatParameterizedName(data);
			  
			  // This must be stored before constructErrorMessage runs, because that method reads
			  // the component name back from this entry.
			  data.put("ComponentName", component);
			 if (data.hasInvocationThrownException()) 
			{
		       boolean isvalid=false; 
		       // A missing entry leaves isvalid false, so nothing is reported.
		       Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
		       if(endpt != null)
		    	   isvalid = (Boolean)endpt;    		
				if(isvalid)
				{
	 				WMUtils.getLogger().debug("WSSoapErrorReportingTracer::endpoint valid");
					Throwable errorObj = data.getInvocationThrownException();
					// The match is on class-name text, so any exception class whose qualified name
					// contains that string counts.
					if(errorObj.getClass().getName().contains("SOAPException"))
					{ 
						// hasFault is the same key that doOnEndTrace in the client fault tracer
						// reads.
						data.put("hasFault", true);
						// For example, the message "Bad request" gives "SOAP Fault::Bad request".
						String faultMessage = "SOAP Fault::" + constructErrorMessage(data);
						 if(faultMessage!=null)
							{
							FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
							FaultFeature.decorateTransactionsWithFault(data, faultMessage);
							 }	
						FaultFeature.incrementFaultMetric(data);

					}
					else
					{
						data.put("hasError", true);
						String errorMessage=constructErrorMessage(data);
						if(errorMessage!=null)
						{
							ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage,getAgent());
							ErrorFeature.decorateTransactionsWithError(data, errorMessage);
						}
						ErrorFeature.incrementErrorMetric(data);
						
					}
					
				}
			}
		  }
		  catch(Throwable bomb)
		  {WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);}
		  
		  }
		  
		    /**
		     * Returns null when nothing was thrown. Otherwise it returns the trimmed localized
		     * message; a null or blank message becomes "<component>:SOAP Fault occured", and that
		     * fallback is used for errors too. For example, a blank message with component "C"
		     * gives "C:SOAP Fault occured".
		     */
		    protected String constructErrorMessage(InvocationData data) {
		    	String component=(String)data.get("ComponentName");
		        String errorMessage = null;
		        if (data.hasInvocationThrownException()) {
		            Throwable errorObj = data.getInvocationThrownException();
		            String faulttext=errorObj.getLocalizedMessage();
		            if (faulttext != null)
		            	faulttext = faulttext.trim();
					
					if(faulttext!=null)
					{
						if(!faulttext.equals(""))
						{
							errorMessage=faulttext;
						}
						else
						{
							errorMessage=component +":" +"SOAP Fault occured";
						}
			
						}
						else
						{
							errorMessage=component +":" +"SOAP Fault occured";
						}
						WMUtils.getLogger().debug("WSSoapErrorReportingTracer::error msg:" + errorMessage);
		        
		        }
		        return errorMessage;
		    }
	/**
	 * The reentrancy level is kNone.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		
		return ReentrancyLevel.kNone;
	}

	/**
	 * The tracer never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		
		return false;
	}
}
