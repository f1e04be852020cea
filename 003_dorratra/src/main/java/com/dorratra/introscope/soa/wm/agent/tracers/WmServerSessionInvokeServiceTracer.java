/*
 * Before a service is invoked through the traced session call, puts the outgoing correlation id
 * into the third argument under CorID. put(String, Object) is found by reflection on the
 * argument's runtime class, and a null argument is skipped. Errors are printed as stack traces
 * rather than logged, and finishTrace does nothing.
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

public class WmServerSessionInvokeServiceTracer extends ASingleInstanceTracerFactory {
    
    public WmServerSessionInvokeServiceTracer( IAgent agent,AttributeListing parameters,ProbeIdentification probe,Object sampleTracedObject){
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
    		Object objValues = invocationData.getInvocationParameterAsObject(2);
    		if(objValues !=null){            
                // The id is fetched only after a non-null argument is found.
                String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                WMUtils.getLogger().debug("WmServerSessionInvokeServiceTracer.cacheCorrelationId:"+cacheCorrelationId);                
    			Method mthMapPut = objValues.getClass().getMethod("put",String.class,Object.class);            	
            	// The id is put without a null check, so a null id is stored as is.
            	mthMapPut.invoke(objValues,"CorID",cacheCorrelationId);
            }
	}catch(Exception ex){
	    ex.printStackTrace();
	}
		
    }
		
   
}
