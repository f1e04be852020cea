package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * At the start of a process step, picks up a correlation ID from the triggering event or writes
 * the current one into it. All event access is by reflection.
 */
public class BPStartStepTracer extends ASingleInstanceTracerFactory
{

    public BPStartStepTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification wilyProbeInfo,
            Object sampleTracedObject)
    {
        super(agent, parameters, wilyProbeInfo, sampleTracedObject);
    }

    
    /**
     * All work happens at start; there is nothing to finish.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        
    }

    // Cached reflection methods
    private static Method mthTransitionEvent = null;
    /**
     * These Methods are looked up from the first object seen and reused for every later call, so
     * they assume every event has the same runtime class.
     */
    private static Method mthTransitionEventPipe = null;
    private static Method mthBizDocEvent = null;
    private static Method mthGetEventAttributeData = null;
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
  	try {
        	String clsEvent = "";
        	
        	// 	Grab Correlation ID from the event (invocation parameter at index 4)
            Object objEvent = data.getInvocationParameterAsObject(4);
            // With no event at parameter 4, no correlation ID is applied.
            if (objEvent == null) {
          	return;
            }
            // Event types are matched by class name, so no compile-time reference to the event
            // classes is needed.
            clsEvent = objEvent.getClass().getName();
            
            
            
            Object objPublishedDocEvent	= null;
            Object objTransitionEvent 	= null;
            Object objBizDocEvent 		= null;
            Object objCorIdFound		= null;
            
           // 3 different event types are checked for "CorID"
            // 	1) TransitionEvent
            /* ------->  
             * 			Example :
             * 				publish.PublishTestPipeline	-> subscribes to -> publish.ReceiveTestPipeline
             * 						(CorID in Pipeline)							(CorID in Pipeline)
             *				<transitionEvent pipelineName="pub.ReceiveTestPipeline" stepName="pub.ReceiveTestPipeline:pub.self:startStep" />
             */
            if (clsEvent.equals("com.wm.app.prt.event.TransitionEvent")) {

                // Cast Event to Transition Event. All operations are done via reflection api.
                if (mthTransitionEvent == null) {
                    mthTransitionEvent = objEvent.getClass().getMethod("asTransitionEvent");
                }
                
                objTransitionEvent = mthTransitionEvent.invoke(objEvent);
                if (objTransitionEvent != null) {
                	// 1) obtains Pipeline
                    if (mthTransitionEventPipe == null) {
                        mthTransitionEventPipe = objTransitionEvent.getClass().getMethod("getPipe");
                    }
                    
                    Object objPipe = mthTransitionEventPipe.invoke(objTransitionEvent);
                    if (objPipe != null) {
                    	// CorID at this level
                    	objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objPipe,"CorID"});
                    	// CorID not found at this level. Check "Pipeline"
                    	if (objCorIdFound == null) {
                    		Object objPipeline = WMUtils.invokeGetOnValuesEmulator(new Object[] {objPipe,"Pipeline"});
                    		if (objPipeline != null) {
                           		objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objPipeline,"CorID"});
                           		// A CorID found at either level is applied and cached.
                           		if (objCorIdFound != null) {
                           			// Use the found CorrelationID
                           			new CorrelationId(objCorIdFound.toString(), true);
                           			BPCache.put("objCorId", objCorIdFound.toString());
                           			BPCache.put("corid-from-idata", "N");
                           		}
                    		}
                    	} else {
                    		new CorrelationId(objCorIdFound.toString(), true);
                    		BPCache.put("objCorId", objCorIdFound.toString());
                    		BPCache.put("corid-from-idata", "N");
                    	}
                    }
                }
            	
            }
            // 2) A PublishedDocEvent		 
            /* ------->  
             * 			Example :
             * 				publish.PublishTestDocument	-> subscribes to -> publish.ReceivePublishedDocument
             * 						(CorID here)						(CorID here)
             *				<publishedDocEvent serverDocType="Test.Document" />
             *				<startstep-publishedDocEvent />
             */
            // Locate "CorrelationID" in "_env" and in "properties".
 
        	else if (clsEvent.equals("com.wm.app.prt.event.PublishedDocEvent")) {
                // Unlike the other event types, these Methods are looked up again on every call.
                objPublishedDocEvent = objEvent.getClass().getMethod("asPublishedDocEvent").invoke(objEvent);
                if (objPublishedDocEvent != null) {
                	// Get the IData underlying object
                	Object objContent = objPublishedDocEvent.getClass().getMethod("getContent").invoke(objPublishedDocEvent);

                	if (objContent != null) {
                    		Object objEnv = WMUtils.invokeGetOnValuesEmulator(new Object[] {objContent,"_env"});
                    		if (objEnv != null) {
                    			objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objEnv,"CorID"});
                               	if (objCorIdFound != null) {
                        			// Use the found CorrelationID
                      				new CorrelationId(objCorIdFound.toString(), true);
                      				BPCache.put("corid-from-idata", "N");
                               	}
}
                    		
                    		// "properties" is checked after "_env". If both hold a CorID, the one
                    		// from "properties" is applied last.
                    		Object objProperties = WMUtils.invokeGetOnValuesEmulator(new Object[] {objContent,"properties"});
    
                    		if (objProperties != null) {
                    			objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objProperties,"CorID"});
                               	if (objCorIdFound != null) {
                        			// Use the found CorrelationID
                      				new CorrelationId(objCorIdFound.toString(), true);
	                              	BPCache.put("corid-from-idata", "N");
                               	}

                    		}
                    	
                    }
                }

            	
            }
            
            // 3) A BizDocEvent
            /* ------->  
             * 			Example :
             * 				publish.PublishTestBizDocPipeline	-> publishes ->  
             * 					-> subscribed to by -> publish.ReceiveTestBizDocPipeline
             * 												(CorrelationID HERE!!)
             * 				<bizDocEvent docType="TestBizDoc" action="create" />
             * 				</transitionEvent>
             *				<updateEventAttributeStep-bizDocEvent>
             *				<startStep-bizDocEvent>
             */
            
            else if (objEvent != null && clsEvent.equals("com.wm.app.prt.event.BizDocEvent")) {
            	// Reflection on the event attribute data --> pull "CorrelationID"
                if (mthBizDocEvent == null) {
                    // asBizDocEvent is cached like asTransitionEvent, so it is bound to the first
                    // BizDocEvent class seen.
                    mthBizDocEvent = objEvent.getClass().getMethod("asBizDocEvent");
                	}
            	
                
                
                
                // cast the BizDocEvent. If null then little can be done.
                objBizDocEvent = mthBizDocEvent.invoke(objEvent);
                if (objBizDocEvent != null) {
                	// Grab the EventData
                   if (mthGetEventAttributeData == null) {
                	    // getDeclaredMethod finds getAttribs only if it is declared on that exact
                	    // class, not inherited.
                	    mthGetEventAttributeData = objBizDocEvent.getClass().getDeclaredMethod("getAttribs");
                	}
                   //  Expects an IDATA object
                   Object objEventAttribueData = mthGetEventAttributeData.invoke(objBizDocEvent);
                   
                   // CorrelationID found or not found.
                   //	Found 						-> use it.
                   //	Not Found					-> store the current outgoing CorrelationID in the event data
                 
                	Object objCorId = WMUtils.invokeGetOnValuesEmulator(new Object[] {objEventAttribueData,"CorID"});
                	// With no incoming CorID, the current outgoing ID is written into the event
                	// attributes so the subscriber can read it. Otherwise the incoming ID is
                	// applied.
                	if (objCorId == null) {
                  		// CorrelationID was not found in the bizdoc EventData.
                		String cacheCorrelationId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
                   		// The Class array selects the put(IData, String, Object) signature.
                   		WMUtils.invokePutOnValuesEmulator(new Class[]{ WMUtils.getIDataClass(), String.class, Object.class}, 
                				new Object[]{objEventAttribueData, "CorID", cacheCorrelationId});
                   		
                   	} else { 
                	   	new CorrelationId(objCorId.toString(), true);
                	}
                }

            }

    	}
    	// The instrumentation should be un-intrusive: errors are only logged
        catch (Exception e)
        {   
            // Reflection failures such as a missing method or a throwing target end this step with
            // only a log entry. Errors are not caught here.
            WMUtils.getLogger().error(e.getMessage());
            WMUtils.getLogger().debug(e);
        }
                
    }
    
    
	/**
	 * We don't want recursion on this tracer!!!!
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

}
