package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.StreamMap;
import com.dorratra.util.properties.AttributeListing;

/**
 * An AppMapEnablingTracer which enables its trace functionality only when it is allocated to a 
 * client connection.
 */
public class SocketAppMapEnablingTracer extends AppMapEnablingTracer 
{

    private final static String kMyName = "SocketAppMapEnablingTracer";
   
    public SocketAppMapEnablingTracer()
    {
        // empty default constructor
    }

    public SocketAppMapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pid, Object staticContentObject)
    {
        super(agent, parameters, pid, staticContentObject);
    }

    /**
     * Determine whether a stream is a Client Connection and only
     * allocate a Tracer if it is so.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
    {
		// Clamped sockets never get a tracer, whether or not a cached name exists.
		if (data.isSocketClamped())
		{
			return null;
		}
		// A cached formatted name already records whether the connection is a client. StreamMap is
		// asked only when there is no cache.
		SocketFormatMetricsCache cache = (SocketFormatMetricsCache)data.getPartialSocketFormattedName();
		
		if (cache != null)
		{
			boolean isClient = cache.isClientConnection();
			
			if (isClient != false)
			{
				return this;
			}
			else
			{
				return null;
			}
		}
		else
		{
			if (StreamMap.isClientConnection(data.getInvocationObject()))
			{
				return this;
			}
			else
			{
			    return null;
			}
		}
    }

	public Class getPluginClass() {
		return SocketAppMapEnablingTracer.class;
	}

	public String getName() {
		return SocketAppMapEnablingTracer.class.getName() ;
	}

	
}
