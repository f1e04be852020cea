package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

/**
 * <p>Title: TNServiceThreadTracer</p>
 * <p>Description: TNServiceThreadTracer reports average response time and responses per interval for service threads running wm.tn.route:invokeWrapper</p>
 */
public class TNServiceThreadTracer extends ASingleInstanceTracerFactory {



	public TNServiceThreadTracer (IAgent pAgent, AttributeListing pParameters, ProbeIdentification pProbeIdentification, Object pSampleTracedObject) {
		super(pAgent, pParameters, pProbeIdentification, pSampleTracedObject);
	}
	
	/**
	 * Method to get the field with name service either in base or in the super class of the base..
	 * @param objInvocationObject
	 * @return the field named service
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 */
	private Field getServiceField(Object objInvocationObject)  throws SecurityException, NoSuchFieldException{
		
		//Getting The NS Name on which TNServiceThreadTracer has applied 
		Field fldService = null;
		
		try {
			
			// Only the runtime class and its direct superclass are searched. A field declared
			// higher up ends in NoSuchFieldException.
			fldService = objInvocationObject.getClass().getDeclaredField("service");
		
		} catch (NoSuchFieldException e) {
			
			fldService = objInvocationObject.getClass().getSuperclass().getDeclaredField("service");
		}
		
		return fldService;
		
	}

	

	@Override
	public void ITracer_startTrace(int pTracerIndex, InvocationData pInvocationData) {
		
		try {
			
			Object objInvocationObject = pInvocationData.getInvocationObject();
			
			
			//Getting The NS Name on which TNServiceThreadTracer has applied 
			Field fldNSService = getServiceField(objInvocationObject);
			// setAccessible is needed because the field may be non-public; without it, get would
			// throw IllegalAccessException.
			fldNSService.setAccessible(true);
			
			
			Object objNSName = fldNSService.get(objInvocationObject);
			
			// Exact match on the full namespace name only. A null service, or any other name, is
			// not timed.
			if (objNSName == null || !objNSName.toString().equals("wm.tn.route:invokeWrapper"))
			{
				WMUtils.getLogger().debug("TNServiceThreadTracer.Does not match NSName as wm.tn.route:invokeWrapper..Hence return");
				// The "N" marker makes finishTrace skip this call. If an exception escapes before
				// either put, the key stays absent, and finishTrace also skips the call.
				pInvocationData.put("tn-service-thread", "N");
				return;
			}
			
			pInvocationData.put("tn-service-thread", "Y");
			// The start time is stored only for matching threads; getWallClockElapsedTime in
			// finishTrace depends on it.
			pInvocationData.storeWallClockStartTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void ITracer_finishTrace(int pTracerIndex, InvocationData pInvocationData) {

		String isTNServiceThread = (String) pInvocationData.get("tn-service-thread");
		
		// Metrics are recorded only when startTrace reached the "Y" marker.
		if(isTNServiceThread == null || !isTNServiceThread.equals("Y"))
			return;

		//Average and RPI of the service
		long responseTime = pInvocationData.getWallClockElapsedTime();
		
		String componentname = formatParameterizedName(pInvocationData);
		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
		WMUtils.getLogger().debug("TNServiceThreadTracer.ITracer_finishTrace():"+pInvocationData.getProbeInformation().getTracerCount());
		// Both metrics share the parameterized component name, e.g. "<component>:Average Response
		// Time (ms)" and "<component>:Responses Per Interval".
		String strARTMetricname = componentname+":Average Response Time (ms)";
		factory.safeGetLongAverageDataAccumulator(strARTMetricname).ILongAggregatingDataAccumulator_recordDataPoint(responseTime);
		String strRPIMetricname = componentname+":Responses Per Interval";
		factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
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
