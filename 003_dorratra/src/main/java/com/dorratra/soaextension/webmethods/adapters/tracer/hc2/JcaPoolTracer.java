/*
 * Registers pools for monitoring when a probed method finishes. ITracer_finishTrace takes the
 * object the method ran on and, if it is not null, passes it to JcaPoolMonitor.noticeJCAPool, then
 * logs it. Metrics for that pool are then read on each monitor heartbeat.
 */
package com.dorratra.soaextension.webmethods.adapters.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEAttribute;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/** 
 * This class is responsible to adding JCA connection pools to the monitored list.
 */
public final class JcaPoolTracer extends ASingleInstanceTracerFactory {

  public JcaPoolTracer(final IAgent agent,
                            final AttributeListing parameters,
                            final ProbeIdentification probeId,
                            final Object sampleTracedObject) {
    super(agent, parameters, probeId, sampleTracedObject);
  }

	
	@Override
	public void ITracer_startTrace(int tracerID, InvocationData data) {
		
	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
	@Override
	 public ESEAttribute[] ITracerFactory_getFixedMetrics() {
        return null;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
      return false;
    }

    @Override
	public void ITracer_finishTrace(int tracerID, InvocationData data) {
    	final Object jcaConnectionPool = data.getInvocationObject();
    	
    	if(null != jcaConnectionPool) {
    		// The first matching pool creates the shared monitor, which resolves its reflective
    		// methods through that pool's class loader. A pool is only added when its _pooleable
    		// field reads true.
    		JcaPoolMonitor.noticeJCAPool(jcaConnectionPool);
    		// This is logged for any non-null object, even one the monitor skipped.
    		WMUtils.getLogger().info(new StringBuilder().append("Noticed JCA connection pool ")
    				.append(jcaConnectionPool).toString());
    	}
	}
}
