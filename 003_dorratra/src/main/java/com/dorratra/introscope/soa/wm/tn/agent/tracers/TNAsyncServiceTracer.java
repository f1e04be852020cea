/*
 * Measures asynchronous routed services. At finish, it reads the probed object's "service" field
 * through reflection and continues only when that value reads "wm.tn.route:invokeWrapper". It then
 * takes the pipeline from getIData, looks up "bizdoc" through ValuesEmulator.get and uses the
 * envelope timestamp as the start time. The time from then to now is recorded as one RPI count and
 * one ART point, under componentname:metric. Start does nothing, because timing comes from the
 * bizdoc rather than from a stored start.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;

/**
 * This Tracer is responsible to capture the RPI and throughput of the Async Service<br>
 * Metricname: capture this as RPIMetric property<br>
 * e.g: RPIMetric=Responses Per Interval<br>
 * To capture the ART metric mention the user defined metric as ARTMetric <br>
 * e.g ARTMetric=Average Response Time (ms)<br>
 */
public class TNAsyncServiceTracer extends ASingleInstanceTracerFactory
{
	public static final String kRPIMetric = "RPIMetric";
	public static final String kARTMetric = "ARTMetric";
    /**
     * getIData yields the pipeline. Its "bizdoc" entry supplies the getTimestamp start.
     */
    public static final String kMethodNameGetIData = "getIData";
    public static final String kVarBizDoc = "bizdoc";
    public static final String kMethodNameGetTimestamp = "getTimestamp";
    public static final String kMetricSeperator = ":";
    
    
    /** Constructor required type for the agent. */
    public TNAsyncServiceTracer(IAgent ifTracerAgent, AttributeListing alParameters, 
        ProbeIdentification probeIdentification, Object attatchPoint) 
    {
        super(ifTracerAgent, alParameters, probeIdentification, attatchPoint);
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
		if (clsIData == null) {
			try {
				clsIData = Class.forName(className, false, id
						.getInvocationObject().getClass().getClassLoader());
			} catch (Exception e) {
			}
		}
		return clsIData;
	}

	/**
	 * Checks the object's own class, then only its direct superclass. If neither declares
	 * "service", NoSuchFieldException reaches the catch in finishTrace and no metric is recorded.
	 */
	private Field getServiceField(Object objInvocationObject) throws SecurityException, NoSuchFieldException
	{
		Field fldService = null;
		try
		{
			fldService = objInvocationObject.getClass().getDeclaredField("service");

		}catch (NoSuchFieldException e) {
			fldService = objInvocationObject.getClass().getSuperclass().getDeclaredField("service");
		}
		return fldService;
	}

    /** Tracer finish method. */
    public void ITracer_finishTrace(int iProbeIndex, InvocationData invocationData) 
    {
    	try{
    			Object objInvocationObject = invocationData.getInvocationObject();
				//Step 1: only handle the invokeWrapper service
				Field fldNSService = getServiceField(objInvocationObject);
				// getDeclaredField can return a non-public field, so access is opened before
				// reading it.
				fldNSService.setAccessible(true);
				Object objNSName = fldNSService.get(objInvocationObject);
				WMUtils.getLogger().debug("START:TNAsyncServiceTracer.ITracer_finishTrace:objNSName:"+objNSName);
				// The comparison is on toString of the field value and is exact. Any other
				// service, or a null one, returns before any metric.
				if(objNSName==null || !objNSName.toString().equals("wm.tn.route:invokeWrapper"))
				{
					WMUtils.getLogger().debug("TNAsyncServiceTracer.Does not match NSName as wm.tn.route:invokeWrapper..Hence return");
					return;
				}
				//Step 2: look up the pipeline accessor
				Method mthGetIData = objInvocationObject.getClass().getMethod(kMethodNameGetIData);
            	// The IData type comes from getIData's return type, not from loading by name. This
            	// way get(IData, String) matches the type the probed object really uses.
            	Class clsIData = mthGetIData.getReturnType();
            	Object objOutputData = mthGetIData.invoke(objInvocationObject);
        		Method mtGetValuesEm = null;
            	try
        		{
        			Class clsValuesEmulator = getClassInstance("com.wm.data.ValuesEmulator", invocationData);
        			// A failed lookup is only logged here. The bizdoc step below then fails into
        			// the outer catch.
        			mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class);
    			} 
            	catch (Exception e) 
            	{
    				getAgent().IAgent_getModuleFeedback().error(e);
    			}
            	WMUtils.getLogger().debug("END:TNAsyncServiceTracer.ITracer_finishTrace for Finding CorID:");
    			//Step 3: compute the response time from the bizdoc timestamp
	            Object objBizdocEnvelope = mtGetValuesEm.invoke(null,objOutputData, kVarBizDoc);
	            Object objSQLTimestamp = objBizdocEnvelope.getClass().getMethod(kMethodNameGetTimestamp).invoke(objBizdocEnvelope);
	            Timestamp startTimestamp = (Timestamp)objSQLTimestamp;
	            long startTime = startTimestamp.getTime();
				long endTime = MasterClock.currentTimeMillis();
				long responsetime = endTime - startTime;
				getAgent().IAgent_getModuleFeedback().debug("TNAsyncServiceTracer.ITracer_finishTrace()responsetime is "+ responsetime);
				
				String componentname = this.formatParameterizedName(invocationData);
				DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
				//add the rpi count
				String strRPIMetricname = componentname+kMetricSeperator+getParameter(kRPIMetric);
				factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
				
				//record the response time
				String strARTMetricname =componentname+kMetricSeperator+getParameter(kARTMetric);
				// A long duration beyond the int range wraps when cast.
				factory.safeGetIntegerAverageDataAccumulator(strARTMetricname).IIntegerAggregatingDataAccumulator_recordDataPoint((int)responsetime);
			
			
		} catch (Throwable e) {
			e.printStackTrace();
			getAgent().IAgent_getModuleFeedback().error(e.getMessage());
		}
	}

	/**
	 * No start time is stored, because the response time comes from the bizdoc timestamp.
	 */
	@Override
	public void ITracer_startTrace(int arg0, InvocationData arg1) {
	}
}
