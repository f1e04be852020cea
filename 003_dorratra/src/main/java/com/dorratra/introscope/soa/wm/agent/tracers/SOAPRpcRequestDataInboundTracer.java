/*
 * Reads a correlation id from the headers of SOAP request data after a traced call returns it, and
 * passes each CorID attribute it finds to a new CorrelationId. It acts only when SOAP correlation
 * reading is enabled in WMUtils and the call's second argument equals the name soapRequestData.
 * All the work is in finishTrace, because the header entries come from the call's return value.
 * The server's SOAP classes are reached only by reflection, and every failure is caught and
 * logged.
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

public class SOAPRpcRequestDataInboundTracer extends ASingleInstanceTracerFactory {
	
	 private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
     private static final String kCOR_HEADER_NS = "http://www.ca.com/apm";
    
	
	public SOAPRpcRequestDataInboundTracer(IAgent agent,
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
	       try{
	      	 		
	    	   	if(!WMUtils.correlationSOAPReadEnabled()) return;
	    	   	
	    	   	// Index 1 is the second argument, and equals is called on it, so only calls whose
	    	   	// second argument matches that name are examined.
	    	   	Object objRequestMessage = invocationData.getInvocationParameterAsObject(1);
	    		
				if(objRequestMessage !=null && objRequestMessage.equals("soapRequestData")){
					 // A null return value throws at getClass below and ends in the catch, so
					 // nothing is read.
					 Object objSoapRequestData = invocationData.getInvocationReturnValueAsObject();
					
					 						
					
					 Method mthGetHeaderEntries = objSoapRequestData.getClass().getMethod("getHeaderEntries");
					 Object objHeaderEntries = mthGetHeaderEntries.invoke(objSoapRequestData);
	    	   		
					 if(objHeaderEntries !=null){
						
					        	
					        	// The cast throws ClassCastException, which is caught below, if
					        	// the header entries are not a Vector.
					        	Vector lstNodes = (Vector)objHeaderEntries;
					        	// There is no break, so every element with a CorID attribute
					        	// creates a CorrelationId in list order.
					        	for(Iterator iterator = lstNodes.iterator(); iterator.hasNext();) {
								     Object objHeaderElement = iterator.next();	
								     Method mthGetNodeName = objHeaderElement.getClass().getMethod("getNodeName");
								     Object nodeName = mthGetNodeName.invoke(objHeaderElement);
				            		
				            		 Method mthGetNodeNS = objHeaderElement.getClass().getMethod("getNamespaceURI");
				            		 Object nodeNS = mthGetNodeNS.invoke(objHeaderElement);
				            		
				            		 WMUtils.getLogger().debug("nodeName:"+nodeName);
				            		 WMUtils.getLogger().debug("nodeNS:"+nodeNS);
				            		
				            		 // Looked up on each element's runtime class; an element
				            		 // without getAttribute(String) throws NoSuchMethodException,
				            		 // which ends the rest of the loop.
				            		 Method mthGetAttribute = objHeaderElement.getClass().getMethod("getAttribute", String.class);
				            		 
				            		 Object corId = mthGetAttribute.invoke(objHeaderElement,"CorID");
				            		 WMUtils.getLogger().debug("corId:"+corId);
				            		 if(corId !=null){
				            			 String strCorId =corId.toString();
				            			 new CorrelationId(strCorId,true);
				            		 
				            		 }
									
							    }
					        
					    }
					
	        	 }
	        }catch(Exception ex){
		     	 WMUtils.getLogger().error(ex.getMessage());
				 WMUtils.getLogger().debug(ex);
            }
		
	}

	
	

	public void ITracer_startTrace(int i, InvocationData invocationData) {
	}
}
