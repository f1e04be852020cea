/*
 * Limits an AppMap enabling tracer to client-side datagram traffic. When a tracer is requested,
 * the invocation's DatagramChannel and the remote address of its socket are checked with
 * DatagramChannelMap. This tracer is returned only for a client connection, and null otherwise, so
 * that call goes untraced. The class also identifies itself as an OSGi class plugin.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIODatagramAppMapEnablingTracer extends AppMapEnablingTracer implements IOSGiClassPlugin
{
	private final static String kMyName = "NIODatagramAppMapEnablingTracer";
	
    public NIODatagramAppMapEnablingTracer()
    {
        // empty default constructor
    }

    public NIODatagramAppMapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pid, Object staticContentObject)
    {
        super(agent, parameters, pid, staticContentObject);
    }

    /**
     * Determine whether a DatagramChannel is a Client Connection and only
     * allocate a Tracer if it is so.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
    {
    	// The invocation object must be a DatagramChannel, or the cast fails. For an unconnected
    	// socket getRemoteSocketAddress returns null, and that null is passed on unchanged.
    	DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
      	InetSocketAddress connectedAddress
      		= (InetSocketAddress) channel.socket().getRemoteSocketAddress();
      	
        if (DatagramChannelMap.isClientConnection(channel, connectedAddress))
        {
        	// The same tracer instance is handed out for every qualifying allocation.
        	return this;
        }
        else
        {
        	return null;
        }
    }

	public Class getPluginClass() {
		return NIODatagramAppMapEnablingTracer.class;
	}

	public String getName() {
		return NIODatagramAppMapEnablingTracer.class.getName();
	}
}
