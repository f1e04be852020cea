/*
 * When an inbound web-service call starts, reads the SOAP request's header entries by reflection
 * and passes the first CorID attribute found to a new CorrelationId. Which argument holds the
 * direction flag depends on the probe's class; for any other probe class the flag stays false and
 * nothing is read. The SOAP request data is fetched from the first argument through its
 * get(String) method under soapRequestData. Every reflective or cast failure is caught and logged,
 * and finishTrace does nothing.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

public class SoapRequestDataInboundTracer extends ASingleInstanceTracerFactory {	
	
	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
    private static final String kCOR_HEADER_NS = "http://www.ca.com/apm";

	public SoapRequestDataInboundTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {		
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {		
		return false;
	}

	public void ITracer_finishTrace(int i, InvocationData invocationData) {		
		
	}

	public void ITracer_startTrace(int i, InvocationData invocationData) {
		WMUtils.getLogger().debug("START:SoapRequestDataTracer.ITracer_startTrace()");
		try{
			
			// Stays false for any probe class other than the two checked below, which makes the
			// method return early.
			boolean inbound = false;
		    if(invocationData.getProbeInformation().getProbeIdentification().getProbeClassName().equalsIgnoreCase("com.wm.app.b2b.server.HTTPWebServicesHandler")){
		    	// The flag is at index 8 for the handler class and at index 1 for the process
		    	// class; a null argument throws NullPointerException when unboxed, which lands in
		    	// the catch.
		    	inbound =  (Boolean)invocationData.getInvocationParameterAsObject(8);//inbound param
		    }else if(invocationData.getProbeInformation().getProbeIdentification().getProbeClassName().equalsIgnoreCase("com.wm.app.b2b.server.WebServicesProcessImpl")){
		    	inbound =  (Boolean)invocationData.getInvocationParameterAsObject(1);//inbound param
		    }		   
		    
		    if(!inbound)
		    	return;
		    
	    	// Checked only after the direction test, so the setting is read only for inbound
	    	// calls.
	    	if(!WMUtils.correlationSOAPReadEnabled()) return;
			
	    	Object objValues = invocationData.getInvocationParameterAsObject(0);
	    	
	    	// get(String) is looked up on the argument's runtime class; a null first argument
	    	// throws here.
	    	Method mthGetRequestData = objValues.getClass().getMethod("get", String.class);
	    	Object objSoapRequestData = mthGetRequestData.invoke(objValues,"soapRequestData");	    	
	    	
	    	Method mthGetHeaderEntries = objSoapRequestData.getClass().getMethod("getHeaderEntries");
			Object objHeaderEntries = mthGetHeaderEntries.invoke(objSoapRequestData);
					
			if(objHeaderEntries !=null){
						
				 Vector lstNodes = (Vector)objHeaderEntries;
				 // Stops at the first element whose CorID attribute is non-null, so later elements
				 // are ignored.
				 for(Iterator iterator = lstNodes.iterator(); iterator.hasNext();) {
	                 Object objHeaderElement = iterator.next();
	                 Method mthGetAttribute = objHeaderElement.getClass().getMethod("getAttribute", String.class);
	            		 
	                 Object corId = mthGetAttribute.invoke(objHeaderElement,"CorID");
	                 WMUtils.getLogger().debug("corId:"+corId);
	                 if(corId !=null){
	                     String strCorId =corId.toString();
	                     new CorrelationId(strCorId,true);		            		 
	                     break;
	                 }
			  }
			}   
	        	 
		 }catch(Exception ex){
			 WMUtils.getLogger().error(ex.getMessage());
			 WMUtils.getLogger().debug(ex);		 
		 }
		 // This sits after the catch, so it is logged on both the normal path and the failure
		 // path.
		 WMUtils.getLogger().debug("END:SoapRequestDataTracer.ITracer_startTrace()");
		
	}
}
