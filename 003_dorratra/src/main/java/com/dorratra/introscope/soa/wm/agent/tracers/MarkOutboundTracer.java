package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
* This tracer is used to set the outbound marker in the request
* document of the pipeline.
*/
public class MarkOutboundTracer extends ASingleInstanceTracerFactory
{
	/**
	* Constructor
	* 
	* @param agent
	* @param listing
	* @param classfileidentification
	* @param obj
	*/
	public MarkOutboundTracer(IAgent agent, AttributeListing listing, ProbeIdentification classfileidentification, Object obj)
	{
		super(agent, listing, classfileidentification, obj);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
		// Returns early when SOAP correlation reading is disabled, so in that case only this START
		// line is logged.
		WMUtils.getLogger().debug("START:MarkOutboundTracer.ITracer_startTrace()");
		
		//Do nothing when reading the correlation from SOAP is disabled
		if( !WMUtils.correlationSOAPReadEnabled() )
			return;		
		try 
		{				
			Object objIData = invocationdata.getInvocationParameterAsObject(0);
			Class clsIData = WMUtils.getIDataClass();
			// Parameter 0 must be an IData-like document that may hold a "request" entry.
			Object objRequestIData = WMUtils.invokeGetOnValuesEmulator( new Object[] { objIData, "request" } );
		    
			//If request IData does not exists, then create it.
			//request IData is then used to set the Outbound marker parameter
			if( objRequestIData == null )
			{
			    // Loaded by name through the thread's context class loader, without
			    // initialization.
			    Class clsIDataFactory = Class.forName( "com.wm.data.IDataFactory", false, Thread.currentThread().getContextClassLoader() );		    	
		    	objRequestIData = clsIDataFactory.getMethod("create").invoke(null);
		    		
		    	WMUtils.invokePutOnValuesEmulator( new Class[] { clsIData, String.class, Object.class },
		    															new Object[] { objIData, "request", objRequestIData } );
			}
			
			// The marker value is always "Y", and the result is not used again.
			objRequestIData = WMUtils.invokePutOnValuesEmulator( new Class[] { clsIData, String.class, Object.class },
																	new Object[] { objRequestIData, "outbound", "Y" } );
			
		} 
		catch (Exception ex)
		{
			// Failures are only debug-logged and never reach the traced method.
			WMUtils.getLogger().debug(ex);
		}	
		WMUtils.getLogger().debug("END:MarkOutboundTracer.ITracer_startTrace()");
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
