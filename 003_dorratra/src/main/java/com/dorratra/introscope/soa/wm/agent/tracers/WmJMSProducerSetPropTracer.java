/*
 * When a traced producer call starts, sets a CorID string property on the message in the third
 * argument to the current outgoing correlation id. setStringProperty(String, String) is found by
 * reflection on the message's runtime class. A null message or a missing method throws and is only
 * logged, and finishTrace does nothing.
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

public class WmJMSProducerSetPropTracer extends ASingleInstanceTracerFactory {
    
    public WmJMSProducerSetPropTracer( IAgent agent,AttributeListing parameters,ProbeIdentification probe,Object sampleTracedObject){
	super(agent, parameters, probe, sampleTracedObject);
    }	

    public void ITracer_finishTrace(int i, InvocationData invocationData) {
       
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
	return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
	return false;
    }

    public void ITracer_startTrace(int i, InvocationData invocationData) {  
    	try{
    		Object objMessage = invocationData.getInvocationParameterAsObject(2);           
    		// Uses the current outgoing-id getter, the same one SoapRequestDataOutboundTracer uses
    		// for the SOAP header.
    		String corId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();           
    		WMUtils.getLogger().debug("WmJMSProducerSetPropTracer.corId"+corId);

    		Method mthSetStringProperty = objMessage.getClass().getMethod("setStringProperty",String.class,String.class);       	    	
    		mthSetStringProperty.invoke(objMessage,"CorID",corId);         
    	}catch(Exception ex){
    		WMUtils.getLogger().error(ex.getMessage());
   		 	WMUtils.getLogger().debug(ex);
    	}
     }	
    
	
	
}
