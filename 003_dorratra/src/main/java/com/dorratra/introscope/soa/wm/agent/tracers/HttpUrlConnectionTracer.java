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
import java.net.URL;

/**
* This tracer is used to set the correlation ID as a request property
* of the returned URL connection.
*/
public class HttpUrlConnectionTracer extends ASingleInstanceTracerFactory
{
	/**
	* Constructor
	* 
	* @param agent
	* @param listing
	* @param classfileidentification
	* @param obj
	*/
	public HttpUrlConnectionTracer(IAgent agent, AttributeListing listing, ProbeIdentification classfileidentification, Object obj)
	{
		super(agent, listing, classfileidentification, obj);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
		try 
		{
			//If this service is not interesting ( as decided in startTrace method )
			//then do not instrument it.
			Object objIsExcludedService = invocationdata.get("is-excluded-service"); 
			// The "Y" flag is written by startTrace of the same invocation. Without it, the header
			// is set.
			if( objIsExcludedService != null && objIsExcludedService.equals("Y") )
			{
				Object objExcludedServiceName = invocationdata.get("excluded-service-name");				
				return;
			}
			
			//Set correlationID in HttpUrlConnection
			Object objUrlConnection = invocationdata.getInvocationReturnValueAsObject();
			// The returned connection's runtime class must offer setRequestProperty(String,
			// String). Otherwise the exception is logged and no property is set.
			Method mthSetReqProps= objUrlConnection.getClass().getMethod("setRequestProperty", new Class[]{String.class,String.class});
			
			WMUtils.getLogger().debug("START:HttpUrlConnectionTracer.threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+"CorId:"+this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			String strCorrelationId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			
			WMUtils.getLogger().debug("END:HttpUrlConnectionTracer.threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+"CorId:"+this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			// The String[] is spread as the two arguments, giving setRequestProperty("CorID", id).
			mthSetReqProps.invoke(objUrlConnection, new String[]{"CorID",strCorrelationId});			
		}
		catch( Exception ex )
		{
			WMUtils.getLogger().error(ex.getMessage());
			WMUtils.getLogger().debug( ex );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
		try
		{			
			//Get the URL object
			URL httpUrl = (URL) invocationdata.getInvocationParameterAsObject(0);
			//Determine if the corresponding service is interesting ?
			String name = httpUrl.getPath();

			// Example: path "/invoke/pkg.folder/svc" gives "svc", then "/invoke/pkg.folder", then
			// "pkg.folder:svc". A path without "/" makes substring(0, -1) throw, and the error is
			// only printed.
			int lastIndex = name.lastIndexOf("/");
			String serviceLastName = name.substring(lastIndex + 1, name.length());

			String serviceName1 = name.substring(0, lastIndex);
			int lastIndex2 = serviceName1.lastIndexOf("/");
			String strServiceName = serviceName1.substring(lastIndex2 + 1,serviceName1.length())+ ":" + serviceLastName;
						
			//If this is not interesting service, we will not instrument it 
			if( strServiceName != null && !ServiceFilter.isServiceInteresting( strServiceName.toString(), null ))
			{
				invocationdata.put("is-excluded-service","Y");
				invocationdata.put("excluded-service-name", strServiceName );	
				return;
			}
		}
		catch (Exception ex)
		{
			// After any failure the invocation is not marked excluded, so finishTrace still sets
			// the header.
			ex.printStackTrace();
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
