package com.dorratra.introscope.soa.wm.tn.agent.tracers;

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
 * <p>Title:  ThreadQueueInvokeTracer </p>
 * <p>Description: ThreadQueueInvokeTracer has the <startTrace> method to check if the invoked service is wm.tn.route:invokeWrapper, and then put the correlation id inside its serviceInput.</p>
 */


//invoke(String serviceName, String operationName, IData request)
public class ThreadQueueInvokeTracer extends ASingleInstanceTracerFactory {


	public ThreadQueueInvokeTracer (IAgent pAgent, AttributeListing pParameters, ProbeIdentification pProbeIdentification, Object pSampleTracedObject) {
		super(pAgent, pParameters, pProbeIdentification, pSampleTracedObject);
	}
	
	
	@Override
	public void ITracer_finishTrace(int pTracerIndex, InvocationData pInvocationData) 
	{

	}

	/**
	 * Method to get the instance for the given class Name
	 * @param className
	 * @param pInvocationData
	 * @return the class, or null if it could not be loaded
	 */
	private Class getClassInstance(String className, InvocationData pInvocationData){
		
		// Lookup order is the context loader, then the loader of this class via the one-argument
		// forName, then the traced object's loader. All failures are swallowed, and null is
		// returned when every attempt fails.
		Class clsIData=null;
		//--------- Getting the instance of the class by various ways
			try{
				
				clsIData=Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			
			}catch(Exception e){
				
				try{
					
					clsIData = Class.forName(className);
				
				}catch(Exception e1){			
					
				}
			
			}

			if(clsIData == null){
				
				try{
				
					clsIData = Class.forName(className, false, pInvocationData.getInvocationObject().getClass().getClassLoader());
		
				}catch(Exception e){
				}
			}
		
		return clsIData;
		
	}
	
	@Override
	public void ITracer_startTrace(int pTracerIndex, InvocationData pInvocationData) 
	{
		// Per invoke(String serviceName, String operationName, IData request), parameters 0 and 1
		// are the service and operation names, and parameter 2 is the request.
		Object objParam0 = pInvocationData.getInvocationParameterAsObject(0);
		Object objParam1 = pInvocationData.getInvocationParameterAsObject(1);
		
		// Only invocations of service "wm.tn.route" with operation "invokeWrapper" get a
		// correlation id.
		if (objParam0.equals("wm.tn.route") && objParam1.equals("invokeWrapper"))
		{
			Object objIData = pInvocationData.getInvocationParameterAsObject(2);
							
			try 
			{
				//Class of Idata
				Class clsIData=Class.forName("com.wm.data.IData", false, objIData.getClass().getClassLoader());
				
				Class clsValuesEmulator=Class.forName("com.wm.data.ValuesEmulator", false, objIData.getClass().getClassLoader());
				
				if(clsValuesEmulator == null)
				{
					clsValuesEmulator=Class.forName("com.wm.data.ValuesEmulator", false, Thread.currentThread().getContextClassLoader());
				}

				//Get the object serviceInput from the request IData
				Method mtGetValuesEm=clsValuesEmulator.getMethod("get", new Class[]{clsIData,String.class});
				// The id goes into the nested serviceInput document, not the top-level request.
				Object objServiceInput=mtGetValuesEm.invoke(null, new Object[]{objIData,"serviceInput"});
				Method mthPutValuesEm=clsValuesEmulator.getMethod("put", new Class[]{clsIData,String.class,Object.class});
					
				String corId = putCorId(objServiceInput,mthPutValuesEm);
				WMUtils.getLogger().debug("ThreadQueueInvokeTracer.ITracer_startTrace:"+corId);
				
			} 
			catch (Exception e) 
			{
				// Reflection failures are printed and swallowed, so the invoke continues without a
				// correlation id.
				e.printStackTrace();
			} 
			
		}
		
	}

	/**
	 * Stores the outgoing correlation id under key "CorID" in the given document. Reflection
	 * exceptions propagate to the caller.
	 */
	protected String putCorId(Object objServiceInput, Method mthPutValuesEm) throws IllegalAccessException, InvocationTargetException {
		String corId=new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		mthPutValuesEm.invoke(null, new Object[]{objServiceInput,"CorID",corId});
		return corId;
	}
	


	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	


}
