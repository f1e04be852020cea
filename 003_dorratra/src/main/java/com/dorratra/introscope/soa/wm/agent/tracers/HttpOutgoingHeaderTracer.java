/*
 * After a traced method returns, adds a CorID header carrying the current outgoing correlation id
 * to the invoked object. It does this by reflectively calling that object's
 * setRequestHeader(String, String), and only when HTTP insertion of correlation is enabled. The
 * work happens in finishTrace, once the traced call has completed, while startTrace does nothing.
 * Reentrancy level is kNone and the tracer is never shut off.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
* This tracer is used to set the correlation ID as a request header
* of the outgoing HTTP request.
*/
public class HttpOutgoingHeaderTracer extends ASingleInstanceTracerFactory
{
	/**
	* Constructor
	* 
	* @param agent
	* @param listing
	* @param classfileidentification
	* @param obj
	*/
	public HttpOutgoingHeaderTracer(IAgent agent, AttributeListing listing, ProbeIdentification classfileidentification, Object obj)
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
			// When insertion is disabled, the method returns before any reflection, so the invoked
			// object is left untouched.
			if( !WMUtils.correlationHTTPInsertionEnabled() )
			{
				WMUtils.getLogger().debug("START:HttpOutgoingHeaderTracer.correlationHTTPInsertionEnabled is false.");
				return;
			}
			
			//Set correlationID in HTTPState
			Object objHttpContext = invocationdata.getInvocationObject();			
			// The method is looked up on the runtime class on every call with no caching. A null
			// invocation object or a class without a public setRequestHeader(String, String)
			// throws here, and the catch below leaves the header unset.
			Method mthSetReqHeader = objHttpContext.getClass().getMethod("setRequestHeader", new Class[]{String.class,String.class});
			
			// The cached correlation id is logged before and after the outgoing id is computed, so
			// debug output shows whether computing the header value changed the cache.
			WMUtils.getLogger().debug("HttpOutbound.START.threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+"CorId:"+this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			String strCorrelationId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			
			WMUtils.getLogger().debug("HttpOutgoingHeaderTracer.threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+"CorId:"+strCorrelationId);
			WMUtils.getLogger().debug("HttpOutbound.END.threadID:"+Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]"+"CorId:"+this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			// The String array is passed as the reflective argument array, so its two elements
			// become the header name and the header value.
			mthSetReqHeader.invoke(objHttpContext, new String[]{"CorID",strCorrelationId});			
		}
		catch( Exception ex )
		{
			// Failures are logged with the message at error and the full exception at debug, then
			// swallowed, so the traced method's result is unaffected.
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
