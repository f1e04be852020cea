/*
 * Tracer that registers pools for monitoring. After a traced call finishes, it passes the object
 * the call ran on to JdbcPoolMonitor.noticeJDBCPool, which decides by class whether to track it.
 * Start does nothing, and no fixed metrics are declared.
 */
package com.dorratra.soaextension.webmethods.pools;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEAttribute;
import com.dorratra.util.properties.AttributeListing;

public final class JdbcPoolTracer extends ASingleInstanceTracerFactory {

	public JdbcPoolTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
	public ESEAttribute[] ITracerFactory_getFixedMetrics() {
		return null;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// A null invocation object is skipped, so only calls with an object can register a pool.
		Object jdbcConnectionPool = data.getInvocationObject();
		if(jdbcConnectionPool!=null){
			JdbcPoolMonitor.noticeJDBCPool(jdbcConnectionPool);
		}
	}

}
