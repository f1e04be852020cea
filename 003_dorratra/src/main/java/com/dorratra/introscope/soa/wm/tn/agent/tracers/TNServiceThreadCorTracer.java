/*
 * Counts one new task on an interval counter metric for each traced call. It then uses reflection
 * on the webMethods IData and ValuesEmulator classes, loaded through the thread context class
 * loader, to store the current outgoing correlation id under "CorID" in the request argument. The
 * position of that argument comes from the tracer parameter idata_param_index. Finishing a trace
 * does nothing, and every exception is logged instead of reaching the traced call.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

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
 * <p>Title: TNServiceThreadCorTracer</p>
 * <p>Description: TNServiceThreadCorTracer has the <startTrace> method to put the correlation id as an entry inside the request IData via the values emulator.<br> 
 * The index of the IData parameter is given by the tracer parameter idata_param_index</p>
 */

public class TNServiceThreadCorTracer extends ASingleInstanceTracerFactory {


	public TNServiceThreadCorTracer (IAgent pAgent, AttributeListing pParameters, ProbeIdentification pProbeIdentification, Object pSampleTracedObject) {
		super(pAgent, pParameters, pProbeIdentification, pSampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int pTracerIndex, InvocationData pInvocationData) 
	{
		
	}

	@Override
	public void ITracer_startTrace(int pTracerIndex, InvocationData pInvocationData) 
	{
		try 
		{
			
			// A non-numeric value makes parseInt throw, and the catch below logs it, so nothing
			// else runs, not even the task counter.
			int idata_param_index =Integer.parseInt(getParameter("idata_param_index"));
			
			Object objRequestIData=pInvocationData.getInvocationParameterAsObject(idata_param_index);
			String strNewTaskMetricname = "WebMethods|Trading Networks|Service Execution Tasks:New Tasks Per Interval";
			// The counter is incremented before any reflection, so a task is still counted if
			// storing the correlation id fails later.
			getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(strNewTaskMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
			//Class of Idata
			Class clsIData=Class.forName("com.wm.data.IData", false, Thread.currentThread().getContextClassLoader());
			//Put the correlation Id in the values emulator object
			Class clsValuesEmulator=Class.forName("com.wm.data.ValuesEmulator", false, Thread.currentThread().getContextClassLoader());
			// The invoke below passes a null target, which reflection accepts only for a static
			// method.
			Method mthPutValuesEm=clsValuesEmulator.getMethod("put", new Class[]{clsIData,String.class,Object.class});						
			String cacheCorrelationId=new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			WMUtils.getLogger().debug("TNServiceThreadCorTracer.ITracer_startTrace()"+"cacheCorrelationId"+cacheCorrelationId);
			// When no correlation id is available, the request is left unchanged.
			if(cacheCorrelationId!=null)
			{				
				mthPutValuesEm.invoke(null, new Object[]{objRequestIData,"CorID",cacheCorrelationId});
			}
			
		}
		catch(Exception e)
		{
			// A failure such as a class the context class loader cannot find is logged here and
			// swallowed, so the traced call goes on.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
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
