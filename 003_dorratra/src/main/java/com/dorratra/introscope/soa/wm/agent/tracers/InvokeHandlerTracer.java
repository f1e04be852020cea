package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
* This tracer is used to extract correlationID from the Http header
* of the incoming request.
* That CorId will be set in the cache, that can be used later.
*/
public class InvokeHandlerTracer extends ASingleInstanceTracerFactory
{
	/**
	* Constructor
	* 
	* @param agent
	* @param listing
	* @param classfileidentification
	* @param obj
	*/
	public InvokeHandlerTracer(IAgent agent, AttributeListing listing, ProbeIdentification classfileidentification, Object obj)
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
	
	/* Reads the incoming corId, also for provider-defined services */
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
		try
		{	//Do nothing when reading the correlation from HTTP is disabled
			if( !WMUtils.correlationHTTPReadEnabled() )
			{
				WMUtils.getLogger().debug("correlationHTTPReadEnabled is false.");
				return;
			}
			
			//Get the probe method name and class name
			String strProbeMethodName =  invocationdata.getProbeInformation().getProbeIdentification().getProbeMethodName();
			String strClassname = invocationdata.getProbeInformation().getProbeIdentification().getProbeClassName();
			
			//If it is a provider-defined service, then check for the class name
			if( strProbeMethodName.equals("_process") && !strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler") )
			{
				// Other classes' "_process" probes stop here. Probes on other methods skip both
				// checks and read the header directly.
				return;
			}
			
			//To check whether the service is excluded
			if( strProbeMethodName.equals("_process") && strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler") )
			{
				// Parameter 2 is read through getValue(). A null value bypasses the service
				// filter, and the header is still read.
				Object objNSName = invocationdata.getInvocationParameterAsObject(2);
				Method mthGetValue = objNSName.getClass().getMethod("getValue");
				Object strServiceName =  mthGetValue.invoke(objNSName);			
			
				//If this is not interesting service, we will not instrument it 
				if( strServiceName != null && !ServiceFilter.isServiceInteresting( strServiceName.toString(), null ))
				{
					return;
				}			
			}
						
			//Get incoming corelation Id from Protocol State
			Object objProtocolState = invocationdata.getInvocationParameterAsObject(0);		
			Method mthGetReqHeader = objProtocolState.getClass().getMethod("getRequestHeader");
			Object objRequestHeader =  mthGetReqHeader.invoke(objProtocolState);		
		
			Method mthGetFieldValue = objRequestHeader.getClass().getMethod("getFieldValue",new Class[]{String.class});
			// The String[] becomes the argument array, so this calls getFieldValue("CorID").
			Object objCorrelationId = mthGetFieldValue.invoke(objRequestHeader,new String[]{"CorID"});
		
			// Without a CorID header, the current correlation id is left untouched.
			if( objCorrelationId != null )
			{
				String strIncomingCorrelationId = objCorrelationId.toString();		
		
				//Set the incoming correlation id
				new CorrelationId( strIncomingCorrelationId, true );
			}
		}
		catch( NoSuchMethodException ex )
		{
			// A missing method is logged only at debug level. Any other throwable is logged as an
			// error, so nothing escapes into the handler.
			WMUtils.getLogger().debug("Unable to extract the Inbound Correlation due to some incompatibilities:"+ex.getMessage());
		}
		catch( Throwable ex )
		{
			WMUtils.getLogger().error(ex.getMessage());
			WMUtils.getLogger().debug( ex );
		}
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
