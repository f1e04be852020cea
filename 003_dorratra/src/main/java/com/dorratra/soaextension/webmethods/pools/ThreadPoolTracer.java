/*
 * Tracer whose only work happens after the traced call returns. It passes the call's target object
 * to ThreadPoolMonitor.noticeThreadPool, which keeps the object only if its class is a webMethods
 * TMThreadPool.
 */
package com.dorratra.soaextension.webmethods.pools;

public final class ThreadPoolTracer extends com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory {

    public ThreadPoolTracer(com.dorratra.introscope.agent.IAgent agent, com.dorratra.util.properties.AttributeListing parameters, com.dorratra.introscope.agent.trace.ProbeIdentification probe, Object sampleTracedObject) {
        super (agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Registration happens here rather than in startTrace, so a pool is noticed only once the
     * traced call on it completes. Null targets are skipped.
     */
    public void ITracer_finishTrace(int param,com.dorratra.introscope.agent.trace.InvocationData invocationData){
    	Object threadPool = invocationData.getInvocationObject(); 
    	if (threadPool != null){
    		ThreadPoolMonitor.noticeThreadPool(threadPool);
    	}
    }

    public void ITracer_startTrace(int param,com.dorratra.introscope.agent.trace.InvocationData invocationData){
    	
    }

    public com.dorratra.introscope.agent.trace.ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return com.dorratra.introscope.agent.trace.ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
    	return false;
    }

	public com.dorratra.introscope.spec.metric.ESEAttribute[] ITracerFactory_getFixedMetrics() {
		return null;
	}
}
