/*
 * Tracer factory for socket stream invocations that returns this shared marker tracer only for
 * client connections. It first uses the partial socket name cache on the invocation, and only when
 * no cache has been set does it fall back to StreamMap's lookup on the invoked object.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.StreamMap;
import com.dorratra.util.properties.AttributeListing;

/**
 * The socket app map enabling tracer is only allocated for client socket connections.
 */
public class SocketAppMapEnablingTracer extends AppMapMarkerTracer {
	  private static final String kMyName = "SocketAppMapEnablingTracer";

	  public SocketAppMapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
	    super(agent,parameters, probe, sampleTracedObject);
	  }
	  public SocketAppMapEnablingTracer() {
		  super();
	  }
	  public final ITracer ITracerFactory_allocateTracer(int tracerIndex,
	      final InvocationData data) {
		
		SocketFormatMetricsCache cache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		// A present cache settles the answer either way: a cache for a non-client connection
		// returns null without consulting StreamMap.
		if(cache!=null) {
			boolean isclientconnection = cache.isClientConnection();
			if(isclientconnection) {
				return this;
			} else {
				return null;
			}
		}
		if(StreamMap.isClientConnection(data.getInvocationObject())){
			return this;
		}
		return null;
		  
	  }
	  
	  public Class getPluginClass() {
		  return SocketAppMapEnablingTracer.class;
	  }
	  public String getName() {
		// Gives the same value as getPluginClass().getName().
		return SocketAppMapEnablingTracer.class.getName();
	  }
}
