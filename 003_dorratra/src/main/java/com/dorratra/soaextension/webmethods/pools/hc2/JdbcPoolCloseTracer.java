/*
 * Tracer that, at the start of a traced call, takes the first argument as a pool configuration. It
 * reads the pool's name reflectively and tells JdbcPoolMonitor to stop monitoring that pool;
 * finishTrace does nothing.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

import com.dorratra.soaextension.webmethods.util.WMUtils;

public class JdbcPoolCloseTracer extends com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory {

    public JdbcPoolCloseTracer(com.dorratra.introscope.agent.IAgent agent, com.dorratra.util.properties.AttributeListing parameters, com.dorratra.introscope.agent.trace.ProbeIdentification probe, Object sampleTracedObject) {
        super (agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int i, com.dorratra.introscope.agent.trace.InvocationData invocationData){

    }

    /**
     * When a pool is closed, stop monitoring it.
     */
    public void ITracer_startTrace(int i, com.dorratra.introscope.agent.trace.InvocationData invocationData){
    	try {
    		Object config = invocationData.getInvocationParameterAsObject( 0 );
    		if (config != null) {
    			// getName is called by reflection. A non-String result throws ClassCastException,
    			// which the catch below logs like any other failure.
    			String poolname = (String)WMUtils.invokeMethodOnObject(config, "getName");
    			JdbcPoolMonitor.stopMonitoringPool( poolname );
    			WMUtils.getLogger().info("Removed JDBC connection pool " + poolname);
    		}
    	} catch (Exception e) {
    		// Only the message goes to the error log, and the full exception is written at debug
    		// level. A null first argument skips removal without any logging.
    		WMUtils.getLogger().error("Error in JDBC Pool Tracer:"+e.getMessage());
    		WMUtils.getLogger().debug( e );
    	}
    }

    public com.dorratra.introscope.agent.trace.ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return com.dorratra.introscope.agent.trace.ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
    	return false;
    }
}
