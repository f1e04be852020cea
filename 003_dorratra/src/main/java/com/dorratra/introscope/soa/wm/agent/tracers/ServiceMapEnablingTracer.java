/*
 * Wraps the app-map enabling tracer so that only services ServiceFilter finds interesting are
 * mapped, and before mapping it reads a CorID from the request IData. startTrace stores an
 * exclude-service flag on the invocation each time it calls the superclass. finishTrace calls the
 * superclass only when that flag is true, which keeps the super start and finish calls paired. Two
 * BPCache entries decide whether a named service is skipped and whether the CorID lookup runs.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ServiceMapEnablingTracer extends AppMapEnablingTracer {

    public ServiceMapEnablingTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }


    public void ITracer_finishTrace(int i, InvocationData invocationData) {
        Boolean exclude = (Boolean) invocationData.get("exclude-service");
        if (exclude != null && exclude) {
            super.ITracer_finishTrace(i, invocationData);
        }
    }


    public void ITracer_startTrace(int i, InvocationData invocationData) {
    	try{
        Object tracedObject = invocationData.getInvocationObject();
        if (tracedObject != null && ServiceFilter.isServiceInteresting(tracedObject.toString(), null)) {
        	try{        		
        		
        		// A service whose name matches this cached name, ignoring case, returns before the
        		// flag is set, so neither super start nor super finish runs for it.
        		String excludeServiceName = (String)BPCache.get("exclude-service");
        		if(excludeServiceName !=null && excludeServiceName.equalsIgnoreCase(tracedObject.toString())){
        			return;
        		}
        		
        		// The lookup is on by default; only a cached value whose string is exactly N turns
        		// it off, so a missing key or a value of n keeps it on.
        		boolean readFromCache = true;
        		Object readFromCacheObj = BPCache.get("corid-from-idata");
        		if(readFromCacheObj != null && readFromCacheObj.toString().equals("N")){        		  			
        			readFromCache = false;
        	    }
        		if(readFromCache){        	          
	        		Object objRequestIData = invocationData.getInvocationParameterAsObject(0);
	    	   		
					// A String first argument is skipped; any other object is passed to the
					// values-emulator get with the key CorID.
					if(objRequestIData !=null && !(objRequestIData instanceof String)){
						
						Object objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[]{objRequestIData,"CorID"});
						
						if(objCorIdFound !=null){
							 String cacheCorrelationId= objCorIdFound.toString();
							 WMUtils.getLogger().debug("ServiceMapEnablingTracer.CorrelationId FOUND IN IDATA::"+cacheCorrelationId);
							 new CorrelationId(cacheCorrelationId,true);
						}
					}
        		}
        	}catch(Exception ex){
			     WMUtils.getLogger().error(ex.getMessage());
				 WMUtils.getLogger().debug(ex);
        	}			
            // The flag is set after the lookup's try block, so a failed lookup still gets a paired
            // start and finish.
            invocationData.put("exclude-service", new Boolean(true));
            super.ITracer_startTrace(i, invocationData);
        }
    	}catch(Exception ex){
		     WMUtils.getLogger().error(ex.getMessage());
			 WMUtils.getLogger().debug(ex);
       }
    }
}
