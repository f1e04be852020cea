/*
 * Enables AppMap tracing only for client-side traffic on unconnected datagram channels, where the
 * peer address comes from an invocation parameter instead of the channel. Allocation first checks
 * that the instrumented object is a DatagramChannel and that the parameter at addressParamIndex is
 * an InetSocketAddress. If either check fails, it raises an assertion and returns null. Otherwise
 * it asks DatagramChannelMap whether the channel and address form a client connection and returns
 * this tracer only in that case.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIOUnconnectedDatagramAppMapEnablingTracer extends AppMapEnablingTracer
{
	private final static String kMyName = "NIOUnconnectedDatagramAppMapEnablingTracer";

	/**
	 * Indicates the paramater in a multiple-paramaters invocation which holds 
	 * the peer address of the connection.
	 */
	private final static int addressParamIndex = 1;
	
	/**
	 * Delegates straight to the superclass without adding behavior.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		super.ITracer_startTrace(tracerIndex, data);
	}

	public NIOUnconnectedDatagramAppMapEnablingTracer()
	{
		// empty default constructor
	}

	public NIOUnconnectedDatagramAppMapEnablingTracer(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification pid,
		Object staticContentObject)
	{
		super(agent, parameters, pid, staticContentObject);
	}

	/**
	 * Determine whether a DatagramChannel is a Client Connection and only
	 * allocate a Tracer if it is so.
	 */
	public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
	{	
		Object invocationObject = data.getInvocationObject();
		// The checks are ordered so that parameters are read only when available and their type is
		// confirmed before the cast below. Any failure leaves the call untraced.
		if (   !(invocationObject instanceof DatagramChannel)
			|| !data.hasInvocationParametersAvailable()
			|| !(data.getInvocationParameterAsObject(addressParamIndex) instanceof InetSocketAddress)
            )
		{
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter "+ addressParamIndex +" of type InetSocketAddress");
			return null;
		}

		DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
		InetSocketAddress connectedAddress 
			= (InetSocketAddress) data.getInvocationParameterAsObject(addressParamIndex);
		
		// The address comes from the call's parameter, so the client decision can differ from one
		// send to the next on the same channel.
		if (DatagramChannelMap.isClientConnection(channel, connectedAddress))
		{
			return this;
		}
		else
		{
			return null;
		}
	}

	public Class getPluginClass() {
		return NIOUnconnectedDatagramAppMapEnablingTracer.class;
	}

	public String getName() {
		return NIOUnconnectedDatagramAppMapEnablingTracer.class.getName();
	}
}
