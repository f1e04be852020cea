/*
 * Instrumentation tracer that forwards each traced object to ThreadPoolMonitor once the traced
 * method finishes. Nothing happens at trace start; at finish the invocation object, if not null,
 * goes to noticeThreadPool, which filters by class name, creates the monitor on first use and
 * stores the pool.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEAttribute;
import com.dorratra.util.properties.AttributeListing;

/**
 * Declares no fixed metrics and is never shut off, so every finished invocation reaches the
 * monitor.
 */
public final class ThreadPoolTracer extends ASingleInstanceTracerFactory{

	public ThreadPoolTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeID, Object sampleTracedObject) {
		super(agent, parameters, probeID, sampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		
		// The object is handed over only after the traced method has returned on it.
		Object threadPool = invocationData.getInvocationObject();
				
		if (threadPool != null) {
			
			ThreadPoolMonitor.noticeThreadPool(threadPool);			
		}
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_getFixedMetrics()
	 */
	public ESEAttribute[] ITracerFactory_getFixedMetrics() {

		// Null declares no fixed metrics here; the readings are published by ThreadPoolMonitor
		// instead.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_isShutoff()
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
