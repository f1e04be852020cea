/*
 * Builds the per-component "Errors Per Interval" counter and bumps it once for each failed
 * invocation. createErrorsRespository registers a shared repository for that metric in the global
 * gatherer, or returns the one already registered. updateErrorMetric then records one increase on
 * whichever repository the caller holds.
 */
package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
* Utility class for Tibco PP
*/
public class TibcoTracerUtil {

	private TibcoTracerUtil(){
		super();
	}
	
	public static IRepository createErrorsRespository(String componentName,
            DataAccumulatorFactory dataAccumulatorFactory){
	
		// For component "Backends|Svc" the metric name is "Backends|Svc:Errors Per Interval"; a
		// null component name yields "null:Errors Per Interval".
		String errorMetricName = new StringBuilder( String.valueOf( componentName ) ).append( ":" ).append( "Errors Per Interval" ).toString();
		// 8194: long interval counter metric type
		AgentMetric errorsPerIntervalMetric = dataAccumulatorFactory.safeGetMetricOfType( errorMetricName, 8194
		    , "Invalid Names:Invalid name given for a long interval counter metric" );
		AAgentMetricArray errorsPerIntervalMetricArray = AAgentMetricArray.getInstance( errorsPerIntervalMetric );
		CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory( true );
		IRepository newErrRep = new SharedDataStructure2( wrapper );
		// Registers newErrRep only if no repository exists yet for this metric array, and returns
		// the earlier one when there is.
		IRepository prevErrRep = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorsPerIntervalMetricArray,newErrRep);
		
		// When a repository was already registered, it is returned and the freshly built one is
		// dropped, so every caller for the same component updates one shared counter.
		if (prevErrRep != null){
			newErrRep = prevErrRep;
		}		
		return newErrRep;
	}
	
	public static void updateErrorMetric(IRepository repository,InvocationData data){
		// Records one increase over the invocation's wall-clock start and finish times.
		repository.update(BlamePointTracer.getIncreaser(), 0L, data.getWallClockStartTime(), data.getWallClockFinishTime());
	}
	
}
