/*
 * Tracer factory for connected NIO datagram channels: it hands back this same marker tracer
 * instance only when DatagramChannelMap treats the channel and its connected remote address as a
 * client connection, and for any other invocation it returns null, so no tracer is attached.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIODatagramAppMapMarkerTracer extends AppMapMarkerTracer {

	public NIODatagramAppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent,parameters, probe, sampleTracedObject);
	}

	public NIODatagramAppMapMarkerTracer() {
		super();
	}


	public final ITracer ITracerFactory_allocateTracer(int tracerIndex,
			final InvocationData data) {
		DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
		// Under java.net this address is null when the socket is not connected, and that null is
		// passed on as is.
		InetSocketAddress remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
		if(DatagramChannelMap.isClientConnection(channel, remoteAddress)) {
			return this;
		}
		return null;

	}


	public Class getPluginClass() {
		  return NIODatagramAppMapMarkerTracer.class;
	}


	public String getName() {
		return getPluginClass().getName();
	}

}
