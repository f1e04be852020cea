/*
 * Tracer that stops monitoring a JDBC pool when a traced call begins. It reads the first
 * invocation argument, gets its name through the reflective "getName" call, and passes that name
 * to JdbcPoolMonitor.stopMonitoringPool. On its next run the monitor drops the pool and destroys
 * its metrics. Finish does nothing.
 */
package com.dorratra.soaextension.webmethods.pools;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class JdbcPoolCloseTracer extends ASingleInstanceTracerFactory {

	public JdbcPoolCloseTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// nothing
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// A null argument skips the removal. A failed reflective call or a non-String name
			// ends in the catch below and is logged, so the traced call is not disturbed.
			Object config = data.getInvocationParameterAsObject(0);
			if (config != null) {
				String poolname = (String)WMUtils.invokeMethodOnObject(config, "getName");
				JdbcPoolMonitor.stopMonitoringPool(poolname);
				WMUtils.getLogger().info("Removed JDBC connection pool " + poolname);
			}	
		} catch (Exception e) {
			WMUtils.getLogger().error("Error in JDBC Pool Tracer:" + e.getMessage());
			WMUtils.getLogger().debug(e);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
