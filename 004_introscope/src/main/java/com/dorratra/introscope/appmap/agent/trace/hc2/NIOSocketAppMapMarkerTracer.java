/*
 * Tracer factory for NIO socket channels: it hands back this same marker tracer instance when
 * SocketChannelMap reports the invoked channel as a client connection, and returns null otherwise,
 * so other channels get no app map marker.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

public class NIOSocketAppMapMarkerTracer extends AppMapMarkerTracer {

	public NIOSocketAppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent,parameters, probe, sampleTracedObject);
	}

	public NIOSocketAppMapMarkerTracer() {
		super();
	}


	public final ITracer ITracerFactory_allocateTracer(int tracerIndex,
			final InvocationData data) {
		if(SocketChannelMap.isClientConnection(data.getInvocationObject())) {
			return this;
		}
		return null;
	}


	public Class getPluginClass() {
		return NIOSocketAppMapMarkerTracer.class;
	}


	/**
	 * Reports the fully qualified name of this plugin class.
	 */
	public String getName() {
		return getPluginClass().getName();
	}


}
