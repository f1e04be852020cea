package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

/**
 * A Tracer which allocates and enables an AppMap Tracer when the Tracer 
 * is on a Client Side connection
 */
public class NIOSocketAppMapEnablingTracer extends AppMapEnablingTracer
{
    private final static String kMyName = "NIOSocketAppMapEnablingTracer";
    
    public NIOSocketAppMapEnablingTracer()
    {
        // empty default constructor
    }

    public NIOSocketAppMapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pid, Object staticContentObject)
    {
        super(agent, parameters, pid, staticContentObject);

    }

    /**
     * Determine whether a SocketChannel is a Client Connection and only
     * allocate a Tracer if it is so.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
    {
        // Returning this means one tracer instance serves every client invocation. Null means no
        // tracer is allocated for a server-side channel.
        if (SocketChannelMap.isClientConnection(data.getInvocationObject()))
        {
        	return this;
        }
        else
        {
        	return null;
        }
    }

	public Class getPluginClass() {
		return NIOSocketAppMapEnablingTracer.class;
	}

	public String getName() {
		return NIOSocketAppMapEnablingTracer.class.getName();
	}
}
