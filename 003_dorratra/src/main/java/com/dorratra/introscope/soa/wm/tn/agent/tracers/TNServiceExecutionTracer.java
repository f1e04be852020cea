/*
 * Times each probed task method and counts task outcomes. Start stores the wall-clock start time.
 * Finish records the elapsed time and one response under names built from the component name and
 * the probe method name. It then asks the task, through isComplete and isFailed, whether to add to
 * the completed or failed counters, which are shared across all probed methods of the component.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 *
 * This Tracer captures the execution details of Services within TN:
 * average response time and responses per interval per probed method,
 * plus completed and failed task counts.
 */
public class TNServiceExecutionTracer extends ASingleInstanceTracerFactory {

    /** Constructor required type for the agent. */
    public TNServiceExecutionTracer(IAgent ifTracerAgent, AttributeListing alParameters,
        ProbeIdentification isProbeIdentification, Object objAttachPoint) {
        super(ifTracerAgent, alParameters, isProbeIdentification, objAttachPoint);

    }

    /** No re-entrancy. */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /** Not shut off. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /** Tracer finish method. */
    public void ITracer_finishTrace(int iProbeIndex, InvocationData oInvocationData) {
    	
    	// Depends on storeWallClockStartTime having run in startTrace for this invocation.
    	long lTAT = oInvocationData.getWallClockElapsedTime();
    	
    	// get source name
		String componentname = formatParameterizedName(oInvocationData);
		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
		// record the response time

		String probeMethodName = oInvocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		// Component "TN" and method "run" give "TN|run:Average Response Time (ms)".
		String strARTMetricname = componentname + "|" + probeMethodName + ":" + "Average Response Time (ms)";
		factory
				.safeGetLongAverageDataAccumulator(strARTMetricname)
				.ILongAggregatingDataAccumulator_recordDataPoint(lTAT);
		
		// add the rpi count
		String strRPIMetricname = componentname + "|" + probeMethodName + ":" + "Responses Per Interval";
		factory
				.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname)
				.ILongIntervalCounterDataAccumulator_addSingleIncident();
		
		
		// The per-method metrics above are already recorded, so a failed reflective call here
		// affects only the task counters.
		try {
				Object objTask = oInvocationData.getInvocationObject();
	
				Object objPending = objTask.getClass().getMethod("isPending")
						.invoke(objTask);
				if (objPending != null)
	
				{
					Boolean b = (Boolean) objPending;
				}
				Object objPending1= objTask.getClass().getMethod("isComplete").invoke(objTask);
				// A null or false result skips the count. The complete and failed checks are
				// independent, so both can count on one call.
				if (objPending1 != null && ((Boolean)objPending1).booleanValue())
	
				{
					// This name has no probe method name in it, so every probed method of the
					// component adds to the same counter.
					strRPIMetricname = componentname
							+ ":"
							+ "Tasks Completed  Per Interval";
					factory
							.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
					
				}
					Object objPending2  = objTask.getClass().getMethod("isFailed").invoke(objTask);
					if (objPending2 != null && ((Boolean)objPending2).booleanValue())
					{
						strRPIMetricname = componentname
								+ ":"
								+ "Task Failures Per Interval";
						factory
								.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname)
								.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
			}
		catch (Exception e) 
		{
			// Errors go to the WMUtils logger here, not to module feedback.
			WMUtils.getLogger().error(e);
		}
    }

    @Override
	public void ITracer_startTrace(int arg0, InvocationData arg1) {
		try {
			// If storing fails, the error is logged and the elapsed time at finish has no stored
			// start.
			arg1.storeWallClockStartTime();
		} catch (Exception er) {
			WMUtils.getLogger().error(er);
		}
		
	}
}
