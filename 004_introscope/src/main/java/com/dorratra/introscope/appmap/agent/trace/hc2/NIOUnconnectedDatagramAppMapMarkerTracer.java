/*
 * Tracer factory for NIO datagram calls that carry the remote address as an invocation argument
 * instead of taking it from the channel's connection. It reads the address from invocation
 * parameter 1 and returns this same marker tracer only when DatagramChannelMap treats that channel
 * and address as a client connection; otherwise it returns null.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIOUnconnectedDatagramAppMapMarkerTracer extends AppMapMarkerTracer {
	private static final int addressParamIndex = 1; // index of the address parameter
	public NIOUnconnectedDatagramAppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public NIOUnconnectedDatagramAppMapMarkerTracer() {
		super();
	}

	public final ITracer ITracerFactory_allocateTracer(int tracerIndex,
			final InvocationData data) {
		Object invocationObj = data.getInvocationObject();
		// The checks short-circuit, so the parameter is read only when parameters are available,
		// and a null or non-address parameter also fails instanceof. Any failed check raises an
		// assertion and falls through to return null, so no tracer is attached.
		if( !(invocationObj instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() 
			|| !(data.getInvocationParameterAsObject(addressParamIndex) instanceof InetSocketAddress)) {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
		} else {
			DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
			InetSocketAddress remoteAddress = (InetSocketAddress) data.getInvocationParameterAsObject(addressParamIndex);
			if(DatagramChannelMap.isClientConnection(channel, remoteAddress)) {
				return this;
			}
		}
		return null;
	}


	public Class getPluginClass() {
		return NIOUnconnectedDatagramAppMapMarkerTracer.class;
	}


	public String getName() {
		return getPluginClass().getName();
	}

}
