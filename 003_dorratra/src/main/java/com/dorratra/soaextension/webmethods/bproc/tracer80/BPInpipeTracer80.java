package com.dorratra.soaextension.webmethods.bproc.tracer80;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.HashMap;

/** Tracer to handle WebMethods step events.
 *
 */
public class BPInpipeTracer80 extends ASingleInstanceTracerFactory {

   /** Creates an instance of the tracer.
    *
    * @param theAgent the agent.
    * @param theParameters not used
    * @param theProbeIdentification the probe identification.
    * @param theTracedObject not used
    */
   public BPInpipeTracer80(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeIdentification, Object theTracedObject) {
      super(theAgent, theParameters, theProbeIdentification, theTracedObject);
   }

   /** Not used as of yet.
    *
    * @param tracerIndex not used
    * @param theInvocationData not used
    */
   public void ITracer_finishTrace(int tracerIndex, InvocationData theInvocationData) {
      // unused
   }

   /** Handle the entry hook of the step execution
    *
    * @param tracerIndex not used
    * @param theInvocationData an instance of <code>InvocationData</code>.
    */
   public void ITracer_startTrace(int tracerIndex, InvocationData theInvocationData) {
      try {

	    	   // Get idata class
	    	    Class idata_cls = WMUtils.getIDataClass();

	    	   //Get idata reference
	    	    
	    	    Object stepDispatcherAgentObject = theInvocationData.getInvocationObject();
	    		// The pipeline is read from the private "inPipe" field by reflection. If the
	    		// invocation object's class lacks that field, the exception goes to the catch at
	    		// the end and nothing for this step is recorded.
	    		Field inPipeFiled = stepDispatcherAgentObject.getClass().getDeclaredField("inPipe");
	    		inPipeFiled.setAccessible(true); 
	    		final Object idataObj = inPipeFiled.get(stepDispatcherAgentObject);
	    		
		        //Get custom map from pipeline
		    	Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[] {idataObj, "com_dorratra_wm_pmap"});	    	
		    	
		    	// Keys are step ids or the process name, and values are the Long times taken from
		    	// BPCache. The map stays null only when no branch below creates or finds one.
		    	HashMap<String,Long> pMap = null;
			    
		    	// There are three cases: a map is already in the pipeline, a map is only in the
		    	// cache, or neither exists yet.
		    	if(pmapObj != null) {
		    		
		    		// This cast is unchecked. A non-map value under "com_dorratra_wm_pmap" throws
		    		// ClassCastException here, which the outer catch logs.
		    		pMap = (HashMap<String,Long>) pmapObj;
		    		
				    	WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace()" + pmapObj);
			            //get custom id 
				    	String s = BPCache.getStepsId();
			            //Check if this is a intermediate step
			    		if(BPCache.isIntermediateStep()) {
			    			//Put only when key doesnt exist kept in outpipe
			    			if(!pMap.containsKey(s)){
			    				// This can be null when the cache has no entry for s. HashMap
			    				// stores the null value, and containsKey(s) still returns true
			    				// afterwards.
			    				Long value = (Long)BPCache.get(s);
			    				pMap.put(s,value);
			    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key=" + s+" " + "value=" + value + " " + "to map");
			    			}
			    		} else {
			                //Pick the causal step if current step not intermediate
			            	if(pMap.containsKey(s)) {
			    				// Marks this step as consuming an intermediate entry. The outpipe
			    				// tracers use this flag to drop the step's key when the step is
			    				// not itself intermediate.
			    				BPCache.setSrcIntermediate(true);
			    				BPCache.put(s,(Long)pMap.get(s));
			    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key=" + s + " to setSrcIntermediate to map");
			    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time with" + 
			    				"key=com_dorratra_wm_IntermediateStep" + "value=" + pmapObj);
			                    //Remove key only if not a causal subprocess
			            		if(!BPCache.isSpEnd()) {
			                        // While isSpEnd is set, the entry is left in the map so the
			                        // subprocess case can still match it.
			                        pMap.remove(s);
			                        WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key=" + s);
			            		}
			    			}
			    		}

				        //Delete
			    		BPCache.remove("com_dorratra_wm_pmap");
			    			    		
			    		//Update the poc map reference
			    		BPCache.setPipelineMap(pMap);
			    		
			    		// Copies the process start entry back into the cache, so the cache matches
			    		// the map that arrived with the pipeline.
			    		if(pMap.containsKey(BPCache.getProcessName())) {
				    		BPCache.put(BPCache.getProcessName(),(Long)pMap.get(BPCache.getProcessName()));
				    	}
			    	
		    	} else if(BPCache.get("com_dorratra_wm_pmap") != null) {
					// Check if in self cache
				    pMap = (HashMap<String,Long>)BPCache.get("com_dorratra_wm_pmap");
				    
				    if(pMap.containsKey(BPCache.getProcessName())) {
				        BPCache.put(BPCache.getProcessName(),(Long)pMap.get(BPCache.getProcessName()));
				    }

				    String s = BPCache.getStepsId();
		            //Check if this is a intermediate step
		    		if(BPCache.isIntermediateStep()) {
		    			//Put only when key doesnt exist kept in outpipe
		    			if(!pMap.containsKey(s)){
		    				Long value = (Long)BPCache.get(s);
		    				pMap.put(s,value);
		    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting to key=" + s+" " + "value=" + value + " " + "to map");
		    			}
		    		} else {
		                //Pick the causal step if current step not intermediate
		            	if(pMap.containsKey(s)) {
		    				BPCache.setSrcIntermediate(true);
		    				BPCache.put(s,(Long)pMap.get(s));
		    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():setting key=" + s + " to setSrcIntermediate to map");
		    				WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace() Set to cache inter step start time with" + 
		    				"key=com_dorratra_wm_IntermediateStep" + "value=" + pmapObj);
		                    //Remove key only of not a causal subprocess
		            		if(!BPCache.isSpEnd()) {
			                    pMap.remove(s);
			                    WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Removed from Map,Key=" + s);
		            		}    		
		            	}
		            }
		    		
					// Store the map in the cache and copy it to the pipeline
		    		BPCache.put("com_dorratra_wm_pmap", pMap);
	                WMUtils.invokePutOnValuesEmulator(new Class[] {idata_cls, String.class, Object.class}, new Object[] {idataObj, "com_dorratra_wm_pmap", pMap});

	                WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Found HashMap" + pMap);
		    	} else if(BPCache.get("com_dorratra_wm_pmap") == null){
		    		//Check if this is startup point 
		    		Long pstarttime =  BPCache.getProcessStartTime();
		           
		    		// A map is created only for a positive start time. Otherwise null is cached,
		    		// and the next call reaches this branch again.
		    		if(pstarttime != null && pstarttime > 0){
			    		 pMap = new HashMap<String, Long>();
			    		
			              // Seeds the map with processName -> start time, which later calls
			              // restore into the cache.
			              pMap.put(BPCache.getProcessName(),pstarttime);
			              WMUtils.invokePutOnValuesEmulator(new Class[] {idata_cls, String.class, Object.class}, new Object[] {idataObj, "com_dorratra_wm_pmap",pMap});
		    		} 
				     //Set w/ map if needed to idata/cache
		    		BPCache.put("com_dorratra_wm_pmap", pMap);
		    		WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace():Created HashMap" + pMap);
		    	}
		    
      } catch (java.lang.Throwable t) {
			// Every failure is logged at debug level only and never leaves startTrace.
			WMUtils.getLogger().debug("BPInpipeTracer.ITracer_startTrace", t);
      }

   }

   /** The method always will return <code>ReentrancyLevel.kNone</code>.
    *
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
    */
   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      // With kNone, there is no reentrancy filtering.
      return ReentrancyLevel.kNone;
   }

   /** The method always should return <code>false</code>.
    *
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
    */
   public boolean ITracerFactory_isShutoff() {
      return false;
   }

   
}
