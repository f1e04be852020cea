package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* This tracer is used to set the correlation ID in the _env document
* of the dispatcher message.
*/
public class AddCorIDHeaderDispatcherMessageTracer extends ASingleInstanceTracerFactory
{
	//Cached Method Objects for later reuse
	private static Method mthGetData = null;
	
	/**
	* Constructor
	* 
	* @param agent
	* @param listing
	* @param classfileidentification
	* @param obj
	*/
	public AddCorIDHeaderDispatcherMessageTracer(IAgent agent, AttributeListing listing, ProbeIdentification classfileidentification, Object obj)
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
			// Extract Objects that can be used to put CorId.
			Object objDispatcherMessage = invocationdata.getInvocationReturnValueAsObject();
			// Parameter 1 is compared with the ProcessTransitionVol service name. A null name or a
			// null return value skips the whole insertion.
			Object objNSname = invocationdata.getInvocationParameterAsObject(1);
		
			//The ProcessTransitionVol service is skipped
			if( objNSname != null && !objNSname.equals("wm.prt.dispatch:ProcessTransitionVol") && objDispatcherMessage != null )
			{
				//Get the "MessageIData" object from DispatcherMessege Object
				if ( mthGetData == null )
				{
					// Looked up once, from the first message's class, and held in a static field
					// shared by all instances. Later calls reuse it.
					mthGetData = objDispatcherMessage.getClass().getMethod("getData");
				}
			
				Object objMessageIData = mthGetData.invoke( objDispatcherMessage );
				
				// A missing "_env" document yields null, and nothing is written.
				Object objEnv = WMUtils.invokeGetOnValuesEmulator( new Object[] { objMessageIData, "_env" } );
				//Put CorId value in _env document.
				if ( objEnv != null )
				{
					putCorId(objEnv);
				}
			}
		}
		catch( Exception ex )
		{
			// Failures are logged and swallowed, so they never propagate into the traced call.
			WMUtils.getLogger().error(ex.getMessage());
			WMUtils.getLogger().debug( ex );
		}
	}
	
	/**
	 * This method will put the CorId in the _env document.
	 *  
	 * @param objEnv
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected void putCorId( Object objEnv ) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// Stored under the key "CorID", the same name the HTTP tracers use for the header.
		String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		Class clsIData = WMUtils.getIDataClass();
		// The explicit parameter types select the put(IData, String, Object) signature.
		WMUtils.invokePutOnValuesEmulator( new Class[] { clsIData, String.class, Object.class }, new Object[] { objEnv, "CorID", cacheCorrelationId } );		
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
