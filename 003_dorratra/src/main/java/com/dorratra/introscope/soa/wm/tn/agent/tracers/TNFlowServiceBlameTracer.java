package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.util.properties.AttributeListing;

/**
 * This Tracer is responsible to capture Responses Per Interval and  
 * average response time. User can specficy the name of the parent node to get the aggregated metrics.<br>
 * Using this class <br>
 * Class: Any <br>
 * Method: Any<br>
 * specify the full flow service name to capture the BT as property service <br>
 * e.g:service=com.wm.pub.tracker.TrackerSvc:ISresume<br>
 * To specify the 1st level metric name  <br>
 * e.g :ParentResource=NEW TEST RESOURCE DEV<br>
 * To specify the 2nd level metric name <br>
 * e.g :RPIMetric= userdefined Metricname for Responses Per Interval<br>
 * e.g :ARTMetric=userdefined Metricname for AVG RT metric<br>
 */
public class TNFlowServiceBlameTracer extends ASingleInstanceTracerFactory
{
	public static final String kRPIMetric = "RPIMetric";
	public static final String kARTMetric = "ARTMetric";
    public static final String kService = "service";
    public static final String kParentResource = "ParentResource";
    
    public static final String kMetricSeperator = ":";
    
	
    /** Constructor required type for the agent. */
    public TNFlowServiceBlameTracer(IAgent ifTracerAgent, AttributeListing alParameters, 
        ProbeIdentification probeIdentification, Object attachPoint) 
    {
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

    /** Tracer finish method. */
    public void ITracer_finishTrace(int iProbeIndex, InvocationData invocationData) 
    {
    	try{
    		
    		// The configured "service" parameter is compared against the invocation object's
    		// toString, e.g. com.wm.pub.tracker.TrackerSvc:ISresume.
    		String strFlowServiceName=getParameter(kService);
			Object objInvocationObject = invocationData.getInvocationObject();
			
			if(objInvocationObject!=null)
			{
				String strFlowServiceNameFound=objInvocationObject.toString();
				
				// The match is exact and case-sensitive. Only a matching service records metrics.
				if(strFlowServiceName.equals(strFlowServiceNameFound))
				{
					DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
					String componentname = this.formatParameterizedName(invocationData);
					
					//add the rpi count
					String strRPIMetricname = componentname+kMetricSeperator+getParameter(kRPIMetric);
					factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
					
					// The parent roll-up counts only when WmCache reports no async service
					// execution. The per-component metric above always counts.
					if(!WmCache.isAsyncServiceExec()) {
						
						// Example name: "NEW TEST RESOURCE DEV:Responses Per Interval".
						strRPIMetricname = getParameter(kParentResource)+kMetricSeperator+getParameter(kRPIMetric);
						factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
						
					}
					
					
					//record the response time
					int responsetime =invocationData.getWallClockElapsedTimeAsInt();
					getAgent().IAgent_getModuleFeedback().debug("TNFlowServiceBlameTracer.ITracer_finishTrace()responsetime:"+responsetime);
					String strARTMetricname =componentname+kMetricSeperator+getParameter(kARTMetric);
					factory.safeGetIntegerAverageDataAccumulator(strARTMetricname).IIntegerAggregatingDataAccumulator_recordDataPoint(responsetime);

					if(!WmCache.isAsyncServiceExec()) {
						
						strARTMetricname = getParameter(kParentResource)+kMetricSeperator+getParameter(kARTMetric);
						factory.safeGetIntegerAverageDataAccumulator(strARTMetricname).IIntegerAggregatingDataAccumulator_recordDataPoint(responsetime);
						
					}
	
				}
				
			}
				
        } 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		getAgent().IAgent_getModuleFeedback().error(e.getMessage());
        }
	}

    public void ITracer_startTrace(int arg0, InvocationData invocationData) 
	{
    	
    	try {
			String strFlowServiceName=getParameter(kService);
			Object objInvocationObject = invocationData.getInvocationObject();
			
			if(objInvocationObject!=null)
			{
				String strFlowServiceNameFound=objInvocationObject.toString();
				// "wm.tn:receive" turns on activity error logging even when it is not the
				// configured service. No start time is stored for it.
				if(strFlowServiceNameFound.equals("wm.tn:receive"))
				{
					WmCache.enableActivityErrorLog(true);
				}
				if(strFlowServiceName.equals(strFlowServiceNameFound))
				{
					WmCache.enableActivityErrorLog(true);
					
					//Store the starttime only for service
					invocationData.storeWallClockStartTime();
				}
			}
			
		} 
    	catch (Exception  e) {
			getAgent().IAgent_getModuleFeedback().error(e.getMessage());
			
		}
	}

}
