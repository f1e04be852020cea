package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Runs when a frontend finishes and drops its correlation ID entry, unless the process was
 * spawned.
 */
public class FrontendRemoveTracer extends ASingleMetricTracerFactory {

	public FrontendRemoveTracer(IAgent arg0, AttributeListing arg1,
			ProbeIdentification arg2, Object arg3) {
		super(arg0, arg1, arg2, arg3);
	}

	protected IDataAccumulator createDataAccumulator(String arg0) {
		return null;
	}

	public void ITracer_finishTrace(int arg0, InvocationData arg1) {
		/* Removes the correlation ID from the frontend map when the frontend is completed.
		**/
		//If Multi boundary blame stack support enabled and executing in tibco engine thread.
		if((TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()))
		{
	        // Parameter 0 is used as the execution context whose job map shows whether the process
	        // was spawned.
	        Object caller= arg1.getInvocationParameterAsObject(0);
			//get correlation id from cross process data cache
			String id = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			// Finding Frontend for this correlation id
			ITransactionElement frontElement = TibcoMBBSUtil.getFrontend(id);
			// Removal is the default. It is cleared only by a spawned marker.
			boolean onFrontEnd=true;
			remove(frontElement, caller, onFrontEnd, id);
		}
	}

	/* Removes the frontend entry unless the process context is marked as spawned.
	*/
	private void remove(ITransactionElement frontElement, Object caller, boolean onFrontEnd, String id){
		// Nothing is removed when no frontend is cached for the ID.
		if (frontElement!=null){
			if(caller != null){ 
				HashMap map=getProcessContextMap(caller);
				String fork="";
				if(map!=null){
					// Only the exact string "true" marks a spawned process. The stored value must
					// be a String or the cast throws.
					if (map.get("is_Spawned")!=null){
						fork=(String) map.get("is_Spawned");
						if ("true".equals(fork)){
							onFrontEnd=false;
						}						
					}
				}
			}
			if(onFrontEnd){			
				TibcoMBBSUtil.removeFrontendEntry(id);
			}
		}
	}
	
	private HashMap getProcessContextMap(Object executionContext){
		HashMap  map=null;
		try {
			// Any reflection failure is logged and yields null, and with no map the entry is
			// removed.
			Field jobMap= TibcoReflectionCache.getFJobM(executionContext);
			map=(HashMap)jobMap.get(executionContext);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :"+TibcoBWUtils.dumpStackTrace(e));
		}
		return map;
	}
	
	public void ITracer_startTrace(int arg0, InvocationData arg1) {

	}

}
