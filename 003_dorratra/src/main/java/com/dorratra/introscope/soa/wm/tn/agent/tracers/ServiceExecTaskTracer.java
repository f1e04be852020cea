/*
 * Tracks task execution and links it to a correlation id. For the "invoke" probe, start and finish
 * read the task's input pipeline and look up "CorID" through a reflectively loaded
 * ValuesEmulator.get. When it is present, they build a CorrelationId from it. Start also turns on
 * WmCache activity error logging for every probe. For every other probed method, finish takes the
 * response time as the current clock minus the bizdoc envelope timestamp. It then records one RPI
 * count and one ART point, under the component name joined to the configured metric names with
 * ":".
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.sql.Timestamp;

/**
 *
 * This Tracer captures the  details of Service Execution Tasks of TN.
 *
 * Expected Parameters: 
 * RPIMetric - Metricname for Responses Per Interval for Service Execution task
 * e.g: RPIMetric=Responses Per Interval
 * ARTMetric - userdefined Metricname for AverageResponse Time for Service Execution task
 * e.g: ARTMetric=Average Response Time (ms)
 */
public class ServiceExecTaskTracer extends ASingleInstanceTracerFactory {
	/**
	 * Names of methods called by reflection on the task and its bizdoc envelope.
	 */
	public static final String kMethodNameGetTimestamp = "getTimestamp";
	public static final String kMethodNameGetBizDocEnvelope = "getBizDocEnvelope";
	public static final String kMethodNameDone = "done";
	public static final String kMethodNameFail = "fail";
	/**
	 * Parameter keys read with getParameter. Their values follow the component name and ":", so
	 * component "C" with RPIMetric=Responses Per Interval gives "C:Responses Per Interval".
	 */
	public static final String kRPIMetric = "RPIMetric";
	public static final String kARTMetric = "ARTMetric";
	public static final String kMetricSeperator = ":";

    /** Constructor required type for the agent. */
    public ServiceExecTaskTracer(IAgent ifTracerAgent, AttributeListing alParameters, 
        ProbeIdentification probeIdentification, Object attachPoint) {
        super(ifTracerAgent, alParameters, probeIdentification, attachPoint);
        
    }

    /** No re-entrancy. */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /** Not shut off. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /** Get the class instance */
	private Class getClassInstance(String className, InvocationData id) {
		Class clsIData = null;
		try {
			clsIData = Class.forName(className, false, Thread.currentThread()
					.getContextClassLoader());
		} catch (Exception e) {
			try {
				// fall back to this class's loader
				clsIData = Class.forName(className);
			} catch (Exception e1) {
			}
		}
		// Runs only when both earlier loaders failed. The probed object's own loader can see the
		// classes the traced code was loaded with.
		if (clsIData == null) {
			try {
				clsIData = Class.forName(className, false, id
						.getInvocationObject().getClass().getClassLoader());
			} catch (Exception e) {
			}
		}
		return clsIData;
	}
    
    /** Tracer finish method. */
    public void ITracer_finishTrace(int iProbeIndex, InvocationData invocationData) {
    	try {
    		// The probe method name picks the path: "invoke" only correlates, and other names
    		// produce metrics.
    		String strProbeMethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();

    		Object objInvocationObject = invocationData.getInvocationObject();
    			
    			try
        		{
        			Object objOutputData = objInvocationObject.getClass().getMethod("getInputData").invoke(objInvocationObject);
        			
        			Class clsIData = getClassInstance("com.wm.data.IData", invocationData);
        			Class clsValuesEmulator = getClassInstance("com.wm.data.ValuesEmulator", invocationData);
        			// get(IData, String) is found at runtime from the loaded classes. It is
        			// invoked with a null target, so it must be static.
        			Method mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class);
        			Object objCorIdFound = mtGetValuesEm.invoke(null,objOutputData, "CorID");
        			if (objCorIdFound != null) {

		                String cacheCorrelationId = objCorIdFound.toString();

		                getAgent().IAgent_getModuleFeedback().debug("ServiceExecTaskTracer.ITracer_finishTrace() cacheCorrelationId:"+ cacheCorrelationId);
						// The new CorrelationId is not kept. Its effect comes from the constructor
						// alone.
						new CorrelationId(cacheCorrelationId, true);

					}
        			// On the "invoke" probe, finish ends after the correlation step, and metrics
        			// are recorded only for the other probed methods. If anything above throws,
        			// the catch below returns for "invoke" too.
        			if(strProbeMethodName.equals("invoke"))
        				return;

    		} catch (Exception e) {

    			// For probes other than "invoke", a failed lookup is only logged, and the metric
    			// step below still runs.
    			getAgent().IAgent_getModuleFeedback().error(e);
    			if("invoke".equals(strProbeMethodName))
    				return;

    		}
        		
        		
    			//calculate the bizdoc time
        		Object objBizdocEnvelope = objInvocationObject.getClass().getMethod(kMethodNameGetBizDocEnvelope).invoke(objInvocationObject);
	            // The start is the bizdoc envelope's java.sql.Timestamp, not the moment the task
	            // began. With a timestamp of 10:00:00.000 and a clock of 10:00:02.500,
	            // responsetime is 2500 ms.
	            Object objSQLTimestamp = objBizdocEnvelope.getClass().getMethod(kMethodNameGetTimestamp).invoke(objBizdocEnvelope);
	            Timestamp startTimestamp = (Timestamp)objSQLTimestamp;
	            long startTime = startTimestamp.getTime();
				long endTime = MasterClock.currentTimeMillis();
				long responsetime = endTime - startTime;
				getAgent().IAgent_getModuleFeedback().debug("ServiceExecTaskTracer.ITracer_finishTrace()responsetime is "+ responsetime);
				// do the accumulation
				String componentname = formatParameterizedName(invocationData);
				DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
				//add the rpi count
				String strRPIMetricname = componentname+kMetricSeperator+getParameter(kRPIMetric);
				factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
				
				//record the response time
				String strARTMetricname =componentname+kMetricSeperator+getParameter(kARTMetric);
				// The long is cast to int. Differences beyond the int range, about 24.8 days, wrap
				// around.
				factory.safeGetIntegerAverageDataAccumulator(strARTMetricname).IIntegerAggregatingDataAccumulator_recordDataPoint((int)responsetime);
	    	
        } catch (Exception e) {
            getAgent().IAgent_getModuleFeedback().error(e.getMessage());
        }
	}

	/**
	 * Activity error logging is turned on for every probe, before the method name is checked.
	 */
	@Override
	public void ITracer_startTrace(int arg0, InvocationData invocationData) {
		//On the invoke probe, capture the correlation id
		WmCache.enableActivityErrorLog(true);

		try {
			String strProbemethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
			// Correlation at start happens only for "invoke". A null probe name skips it.
			if (strProbemethodName != null && strProbemethodName.equals("invoke")) {

				Object objInvocationObject = invocationData.getInvocationObject();

            	try
        		{
        			Object objOutputData = objInvocationObject.getClass().getMethod("getInputData").invoke(objInvocationObject);
        			
        			Class clsIData = getClassInstance("com.wm.data.IData", invocationData);
        			Class clsValuesEmulator = getClassInstance("com.wm.data.ValuesEmulator", invocationData);
        			Method mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class);
        			Object objCorIdFound = mtGetValuesEm.invoke(null,objOutputData, "CorID");
        			if (objCorIdFound != null) {

		                String cacheCorrelationId = objCorIdFound.toString();

		                getAgent().IAgent_getModuleFeedback().debug("ServiceExecTaskTracer.ITracer_finishTrace() cacheCorrelationId:"+ cacheCorrelationId);
						new CorrelationId(cacheCorrelationId, true);

					}
        		
    		} catch (Exception e) {

    			getAgent().IAgent_getModuleFeedback().error(e);

    		}
    		
			}
		} catch (Exception e) {
			// Failures outside the inner try are printed to standard error, not sent to module
			// feedback.
			e.printStackTrace();
		}

	}
}
