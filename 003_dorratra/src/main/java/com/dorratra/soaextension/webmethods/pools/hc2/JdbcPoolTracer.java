/*
 * Probe tracer that passes the traced object to JdbcPoolMonitor once the traced call finishes,
 * which is how pools come to be monitored. It defines no fixed metrics, is never shut off and
 * applies no reentrancy handling.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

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

	/**
	 * Nothing is done on entry; the pool is noticed in finishTrace instead.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
	}

	public ESEAttribute[] ITracerFactory_getFixedMetrics() {
		// Null, as this tracer reports no metrics of its own.
		return null;
	}

	/**
	 * This tracer is never shut off.
	 * 
	 * @return always false
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Get the level used to enforce handling of reentrant calls.
	 * No reentrancy handling is applied here.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {			
		return ReentrancyLevel.kNone;
	}
		
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The invocation object is the instance the probed method ran on. noticeJDBCPool itself
		// checks its class name before monitoring it.
		Object jdbcConnectionPool = data.getInvocationObject();
		if (jdbcConnectionPool != null) {
			JdbcPoolMonitor.noticeJDBCPool(jdbcConnectionPool);
		}
	}
	
}
