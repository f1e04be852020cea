/*
 * Gates the app-map enabling tracer on a Boolean read from the InvocationData under
 * com.dorratra.soa.webmethod.wsendpoint.isvalid. startTrace and finishTrace each read the flag
 * again and call the superclass only when it is true, so a missing or false flag turns off mapping
 * for that call. The super start and finish stay paired only if the flag has the same value at
 * both ends.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WSServerSOAPMapTracer extends AppMapEnablingTracer {

  public WSServerSOAPMapTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

     public void ITracer_finishTrace(int i, InvocationData invocationData) {
        try{
           WMUtils.getLogger().debug("START:WSServerSOAPMapTracer.ITracer_finishTrace()");
           // A value that is not a Boolean throws ClassCastException, which is caught and logged,
           // and the super call is skipped.
           Boolean isValidWSEndpoint = (Boolean)invocationData.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");     
           WMUtils.getLogger().debug("START:WSServerSOAPMapTracer.isValidWSEndpoint::"+isValidWSEndpoint);     
    	
           if (isValidWSEndpoint != null && isValidWSEndpoint) {
        	   super.ITracer_finishTrace(i,invocationData);
           }
           
           WMUtils.getLogger().debug("END:WSServerSOAPMapTracer.ITracer_finishTrace()");
          } catch(Exception ex) {
                 WMUtils.getLogger().error(ex.getMessage());
                WMUtils.getLogger().debug(ex);
          }
    }

    public void ITracer_startTrace(int i, InvocationData invocationData) {
          try {
              WMUtils.getLogger().debug("START:WSServerSOAPMapTracer.ITracer_startTrace()");
              Boolean isValidWSEndpoint = (Boolean)invocationData.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");             
           WMUtils.getLogger().debug("END:WSServerSOAPMapTracer.isValidWSEndpoint::"+isValidWSEndpoint);
              if (isValidWSEndpoint != null && isValidWSEndpoint) {
            	  super.ITracer_startTrace(i, invocationData);
              }
              WMUtils.getLogger().debug("END:WSServerSOAPMapTracer.ITracer_startTrace()");
          } catch (Exception e) {
        	  // Start failures go to standard error as well as to the logger.
        	  e.printStackTrace();
              WMUtils.getLogger().error(e.getMessage());
              WMUtils.getLogger().debug(e);      
          }
    }
	
}
