package com.dorratra.soaextension.webmethods.bproc.tracer80;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.bproc.nameformatter80.BPStepFormatter80;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/** Tracer for the outpipe services service. Responsible
 *  for adding the pipeline map.
 *
 */
public class BPOutPipeTracer80 extends ASingleInstanceTracerFactory {
	   //Name of the derived stepId field
	   private static final String kField_targetStepId = "targetStepId";

	   /** Create an instance of the tracer factory.
	    *
	    * @param theAgent an instance of <code>Agent</code>.
	    * @param theParameters the parameters.
	    * @param theProbe the probe.
	    * @param theTracedObject the traced object.
	    */
	   public BPOutPipeTracer80(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbe, Object theTracedObject) {
	      super(theAgent, theParameters, theProbe, theTracedObject);
	   }

	   /** Not used as of yet.
	    *
	    * @param tracerIndex not used
	    * @param theInvocationData not used
	    */
	   public void ITracer_finishTrace(int tracerIndex, InvocationData theInvocationData) {
	      // unused
	   }

	   /** The entry point of the method.
	    *
	    * @param tracerIndex not used
	    * @param theInvocationData an instance of <code>InvocationData</code>.
	    */
	   public void ITracer_startTrace(int tracerIndex, InvocationData theInvocationData) {
	      try {
	         // The outpipe parameter.
	    	  Object idataObj = null;
	    	 
	         // Get parameter containting pipeline
	         idataObj = theInvocationData.getInvocationParameterAsObject(7);
	         
	         // Get step id
	         String oriSid =  (String)theInvocationData.getInvocationParameterAsObject(3);
	         // Argument positions follow the traced method: 3 is the step id and 7 is the
	         // pipeline. BPOutPipeTracer82 reads 3, 8 and 6.
	         getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer80.ITracer_startTrace sid from invocation parameter is" + oriSid);
	         
	         //Check here for step end for delegated steps.
	         if(BPCache.getStepsId() == null ||  !BPCache.getOriStepID().equals(oriSid)) { 
	        	 // Per-step flags are reset only when no step is cached yet or the original id
	        	 // differs. A repeated call for the same step keeps its flags.
	        	 setStepIdToCache(oriSid);
	         }
	         
	         // isSpEnd can be true here only when setStepIdToCache did not run, because it clears
	         // the flag.
	         if(BPCache.isSpEnd()) {
	        	 setSubProcessInterstepToCache(theInvocationData);
	         }
	         
	         // Handle content of outpipe - only when available
	         if(idataObj != null){
	             addWilyMapToOutpipe(idataObj);
	         }
	      } catch (Throwable t) {
	    	  // Any failure is logged here and does not leave startTrace. The stack trace is
	    	  // logged only with debug logging on.
	    	  WMUtils.getLogger().error(t.getMessage() );
	    	  if(WMUtils.isDebugLogging()){
	    		  WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace Error in setting the map to outpipe");
	    		  WMUtils.getLogger().debug(t);
	    	  }
	      }
	   }
	 
	   /** Insert the pipeline map into the outpipe or update the one already there.*/
	   private void addWilyMapToOutpipe(Object idataObj)throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		   
		   Class idata_cls = WMUtils.getIDataClass();
		   HashMap<String,Long> pMap = null;

           //Update outpipe with step start information
	       Object pmapObj = WMUtils.invokeGetOnValuesEmulator(new Object[] {idataObj, "com_dorratra_wm_pmap"});	    	
 	    
	       // With no map in the outpipe, the map cached by the inpipe tracer is inserted as it is,
	       // and it may be null.
	       if(pmapObj == null){
	    		// Insert initial map to pipeline
	        	getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer80.ITracer_startTrace() inserted intial HashMap to outpipe" + BPCache.getPipelineMap());
	    		WMUtils.invokePutOnValuesEmulator(new Class[] {idata_cls, String.class, Object.class}, new Object[] {idataObj, "com_dorratra_wm_pmap", BPCache.getPipelineMap()});
	        } else{
	        	
	        	pMap = (HashMap<String,Long>)pmapObj;
	    		WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace() Found HashMap in outpipe" + pmapObj +pMap);
	    		//Check if there are any intermediate steps
	    		if(BPCache.isIntermediateStep() && !BPCache.isSrcIntermediate()) {
	    			//Insert notification only if map doesnt cause intermediate update
    				WMUtils.invokeRemoveOnValuesEmulator(new Object[] {idataObj, "com_dorratra_wm_pmap"});
	                // Removes the entry and puts back the same map object, so the pipeline entry
	                // is replaced while its contents stay unchanged.
	                WMUtils.invokePutOnValuesEmulator(new Class[] {idata_cls, String.class, Object.class}, new Object[] {idataObj, "com_dorratra_wm_pmap", pMap});
	    		
	    			WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace(),inserted new interstep to outpipe");
	    		} else if (BPCache.isSrcIntermediate() && !BPCache.isIntermediateStep()) {
	    			//Remove steps intermediate information from Map
	    			    if(pMap.containsKey(BPCache.getStepsId())){
	    			    	// A step that consumed an intermediate entry removes it, so later
	    			    	// steps no longer see that key.
	    			    	pMap.remove(BPCache.getStepsId());
	    			    	WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace(),removing key from Map");
	    			    	
		    				WMUtils.invokeRemoveOnValuesEmulator(new Object[] {idataObj, "com_dorratra_wm_pmap"});
		                    WMUtils.invokePutOnValuesEmulator(new Class[] {idata_cls, String.class, Object.class}, new Object[] {idataObj, "com_dorratra_wm_pmap", pMap});
		    			    WMUtils.getLogger().debug("BPOutPipeTracer80.ITracer_startTrace(), deleted step and inserted new map in HashMap");
	    			    }
	    		}

	        }		   
	   }	   
  
	   /** The method to set sub process initial intermediate step for causality*/
	   private void setSubProcessInterstepToCache(InvocationData inputData)throws NoSuchFieldException, IllegalAccessException {
		   // Argument 5 holds the target step id; it matches when it names the current step, with any
		   // prefix or suffix BPStepFormatter80.getStepID strips ("S12" does not match "S1").
		   String targetStepId = (String)inputData.getInvocationParameterAsObject(5);

		   //Check if it is the current step id
		   if(targetStepId != null && BPStepFormatter80.getStepID(targetStepId).replace(':', '_').equals(BPCache.getStepsId())){
			   BPCache.setIntermediateStep(true);
		   }
	   }
	   
	   /** Create and set execution step information into cache for each step*/
	   private void setStepIdToCache(String orisid) {
		   getAgent().IAgent_getModuleFeedback().debug("BPOutPipeTracer80.ITracer_startTrace Resetting stepId in Cache");
		   //Reset for each agententry 
		   BPCache.setSpEnd(false);
		   // Defaults to intermediate, and the inpipe tracer then stores this step's cached time
		   // under its id.
		   BPCache.setIntermediateStep(true); //Assume for all UREs with subprocess are intermediate unless known by flag otherwise 
		   BPCache.setSrcIntermediate(false);
		   String sid = null;
		   //Get step id: remove prefix as required
	   	   if(orisid.startsWith("PRETDE_")){
	   		   // Strips the seven-character prefix, so "PRETDE_S1" becomes "S1". Every id, prefixed
	   		   // or not, updates OriStepID.
	   		   sid = orisid.substring(7);
	   	   } else{
	   		   sid = orisid;
	   	   }
	   	   //Keep original id for match
	   	   BPCache.setOriStepID(orisid);
	   	   //Set to cache
	   	   BPCache.setStepId(sid);
	   } 
	   
	   /** The method will always return <code>ReentrancyLevel.kNone</code>.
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
